/*
 * Shows a full-screen error page with the toolbar hidden; the message comes from the "texto"
 * argument and the mode from the boolean "reintentar". In retry mode the button returns to the
 * splash screen. Otherwise it places a phone call to the central's contact number, provided
 * Manager records the call permission as granted. The system back press finishes the activity, and
 * scaleView gives the logo and the message a shrinking entrance.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;

public class ErrorFragment extends Fragment{
    private Button boton;
    private TextView texto;
    private TextView textoBottom;
    private ImageView logo;
    private ImageView buttonIcon;
    private TextView buttonText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_error, container, false);
        texto = fragmentView.findViewById(R.id.texto_error);
        textoBottom = fragmentView.findViewById(R.id.texto_error_bottom);
        logo = fragmentView.findViewById(R.id.logo);
        boton = fragmentView.findViewById(R.id.boton);
        buttonText = fragmentView.findViewById(R.id.buttonText);
        buttonIcon = fragmentView.findViewById(R.id.buttonIcon);

        // Single-state tint list matched on state_enabled. When mainColor is exactly "#AAAAAA",
        // the Manager's defaultColor is used instead.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        Color.parseColor(!"#AAAAAA".equals(Manager.getManager().colors.mainColor) ? Manager.getManager().colors.mainColor : Manager.getManager().defaultColor)
                }
        );
        boton.setBackgroundTintList(colorStateList);

        Manager.getManager().toolbar.hideToolbar();

        // Arguments must be present, because "reintentar" is read without a null check.
        if(getArguments().getBoolean("reintentar")){
            logo.setImageResource(R.drawable.error_500);
            buttonIcon.setVisibility(View.GONE);
            buttonText.setText(getString(R.string.ErrorConnection_Button));
            textoBottom.setText(getString(R.string.ErrorConnection_Text));
        }else {
            // Without a logo URL the built-in error image is used; otherwise the central's already
            // loaded bitmap is shown.
            if (Manager.getManager().central.logoUrl == null)
                logo.setImageResource(R.drawable.error_500);
            else
                logo.setImageBitmap(Manager.getManager().central.logoBitmap);
            buttonText.setText(getString(R.string.ErrorConnectionCall_Button));
            textoBottom.setText(getString(R.string.ErrorConnectionCall_Text));
        }

        // The logo shrinks from double size over 500 ms and the message from 1.5 times over 300
        // ms, both about their centres.
        scaleView(logo, 2f, 1f, 500);
        scaleView(texto, 1.5f, 1f, 300);
        texto.setText(getArguments().getString("texto"));

        boton.setOnClickListener( (v) ->{
            if(getArguments().getBoolean("reintentar")){
                NavHostFragment.findNavController(this).navigate(R.id.action_errorFragment_to_splashScreenFragment);
            }else {
                // ACTION_CALL dials without a user confirmation and needs the call permission, so
                // the click does nothing unless Manager records that permission as granted.
                if(Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED)
                    return;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ Manager.getManager().central.contactPhone));
                getActivity().startActivity(intent);
            }
        });
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes the whole activity instead of returning to the previous screen.
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    /**
     * Scales both axes from startScale to endScale about the view's centre, over the given
     * duration in milliseconds.
     */
    public void scaleView(View v, float startScale, float endScale, int duration) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(duration);
        v.startAnimation(anim);
    }
}
