/*
 * Tests of the register screen: the slides carousel built from the central's three slides, the
 * phone check on its entry field, and the stopping of the slider's timed advance when the screen
 * is left. The carousel test waits through the pager's timed advances and checks the page, picture
 * and active dot each time. The phone test types numbers and sees whether the app moves on to the
 * validation screen. The type helper writes into the field with the id nombre and clicks the
 * promotion button.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import net.telsato.Taxi4You.fragments.RegisterFragment;
import net.telsato.Taxi4You.fragments.ValidacionFragment;
import net.telsato.Taxi4You.widget.SliderItem;

import org.junit.Test;

import java.util.List;

/** The register screen, its slides carousel and its phone check. */
public class RegisterTest extends AppTestBase {

    /** Three slides from the central: pages 0..4, page 2 first, page 4 wraps to page 1 (slide 3). */
    @Test
    public void slidesCarouselMovesAndWraps() {
        launch();
        assertTrue(current() instanceof RegisterFragment);
        List<SliderItem> slides = Manager.getManager().sliderItems;
        assertEquals(3, slides.size());
        assertEquals("Pide tu taxi en segundos", slides.get(0).description);
        ViewPager2 pager = view(R.id.viewPager2);
        // Five pages for three slides: one extra copy at each end lets the carousel wrap.
        assertEquals(5, pager.getAdapter().getItemCount());

        assertShown(pager, 2, 0);
        // The first advance comes after about four seconds, and each later one is given six.
        idleFor(4000);
        waitUntil(() -> pager.getCurrentItem() == 3);
        assertShown(pager, 3, 1);
        // Page 4 is the copy of slide 3, and the carousel jumps from it back to page 1, which
        // shows that slide.
        idleFor(6000);
        waitUntil(() -> pager.getCurrentItem() == 1);
        assertShown(pager, 1, 2);
        idleFor(6000);
        waitUntil(() -> pager.getCurrentItem() == 2);
        assertShown(pager, 2, 0);
    }

    @Test
    public void phoneCheck() {
        launch();
        // Refused: empty, starting with 5, eight digits and ten digits.
        for (String wrong : new String[]{"", "512345678", "61234567", "6123456789"}) {
            type(wrong);
            assertTrue(wrong, current() instanceof RegisterFragment);
        }
        // Accepted: a trailing space is trimmed before the number is passed on, a 7 prefix, and an
        // eleven-digit number starting with 34.
        for (String right : new String[]{"612345678 ", "712345678", "34612345678"}) {
            type(right);
            assertTrue(right, current() instanceof ValidacionFragment);
            assertEquals(right.trim(), current().requireArguments().getString("tempTelefono"));
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertTrue(current() instanceof RegisterFragment);
        }
    }

    /** Leaving the screen drops the slider's pending advance with the view. */
    @Test
    public void sliderStopsWhenLeaving() {
        launch();
        RegisterFragment register = (RegisterFragment) current();
        type("612345678");
        assertTrue(current() instanceof ValidacionFragment);
        // Both private members are read by reflection. A callback still queued for the runnable
        // would mean the slider keeps advancing after the view is gone.
        Handler handler = field(register, "sliderHandler");
        assertFalse(handler.hasCallbacks(field(register, "sliderRunnable")));
    }

    private void type(String phone) {
        TextInputLayout input = view(R.id.nombre);
        input.getEditText().setText(phone);
        click(R.id.buttonPromotion);
    }

    /** The page shown is the slide's picture, and its dot is the active one. */
    private void assertShown(ViewPager2 pager, int page, int slide) {
        waitUntil(() -> pager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE);
        SliderItem item = Manager.getManager().sliderItems.get(slide);
        // The first child of the ViewPager2 is its RecyclerView, which gives the holder of the
        // page being checked.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(page);
        assertNotNull(holder);
        ImageView image = holder.itemView.findViewById(R.id.image);
        assertEquals(item.description, image.getContentDescription());
        assertNotNull(item.getImage());
        assertEquals(item.getImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        LinearLayout dots = view(R.id.dotsContainer);
        assertEquals(View.VISIBLE, dots.getVisibility());
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals("dot " + i, i == slide ? 0.85f : 0.7f, dots.getChildAt(i).getScaleX(), 0.001f);
    }
}
