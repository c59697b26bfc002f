/*
 * Shows a promotions screen that asks for a phone number, unless preferences already hold one, and
 * routes the user on when the button is pressed. Typing recolours the button and input box as the
 * text passes or fails checkNumber, and a valid number is passed to the validation screen under
 * "tempTelefono". With more than one slider item, a ViewPager2 carousel auto-advances through
 * sliderHandler and sliderRunnable, jumps from its edge pages back into range, and keeps a row of
 * dots in step. onViewCreated needs the views found in onCreateView, and onDestroyView cancels any
 * pending advance.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.widget.SliderAdapter;

public class RegisterFragment extends Fragment {
	private Context contexto;

	private TextInputLayout textInputLayout;
	private ViewPager2 viewPager2;
	private LinearLayout dotsContainer;
	private Handler sliderHandler = new Handler();
	private FrameLayout button;
	private ImageView buttonTextImage;
	private FirebaseAnalytics mFirebaseAnalytics;

	public RegisterFragment() {

	}

	// Lifecycle events -----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so the click listener and the dot builder can open preferences and create views
		// after attachment.
		contexto = context;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.fragment_register_v2, container, false);

		textInputLayout = mainView.findViewById(R.id.nombre);
		button = mainView.findViewById(R.id.buttonPromotion);
		viewPager2 = mainView.findViewById(R.id.viewPager2);
		dotsContainer = mainView.findViewById(R.id.dotsContainer);
		buttonTextImage = mainView.findViewById(R.id.buttonTextImage);

		textInputLayout.getEditText().setTextCursorDrawable(null); // Cursor color
		changeTextInputColor(Manager.getManager().colors.getDisabledColorList());

		Manager.getManager().toolbar.showToolbar();

		Manager.getManager().toolbar.clearToolbarButtons();
		Manager.getManager().toolbar.setTitle(getString(R.string.Promotions_NavbarTitle));

		// The route depends on Manager's user phone, not on the "phone" preference that controls
		// whether the input field is shown.
		button.setOnClickListener(v -> {
			// Chequear si existe un telefono asociado con una cuenta en el dispositivo
			if (Manager.getManager().user.phone.isEmpty()) {
				// Trimmed before checking, so surrounding spaces don't count toward the 9 or 11
				// characters.
				String text = textInputLayout.getEditText().getText().toString().trim();
				if (checkNumber(text)) {
					// Se avisa de que se ha pulsado el botón a la clase de estadísticas
					Bundle bundle = new Bundle();
					// The item name carries the typed number, so each number logs as a distinct
					// item under the same id.
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Boton RegisterFragment " + text);
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

					// Se vuelve a definir el bundle y se incluye el numero de telefono ingresado
					Bundle bundleTelefono = new Bundle();
					bundleTelefono.putString("tempTelefono", text);
					// Navegación al siguiente fragmento y se envía el número ingresado
					NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_validacionFragment, bundleTelefono);
				}
			} else {
				// Obtener el nombre desde las preferencias guardadas y avisar si está o no vacío
				SharedPreferences settings = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE);
				// An empty default means a missing "nombre" key takes the same path as a stored
				// empty name.
				String nombre = settings.getString("nombre", "");

				if (!nombre.isEmpty()) {
					// El usuario existe, mostrar la lista de direcciones
					NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_direccionesFragment);
				} else {
					NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_registroDireccionesFragment);
				}
			}
		});
		textInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This runs on the raw untrimmed text, so a trailing space can leave the button
				// grey.
				if (checkNumber(s)) {
					button.getBackground().setTint(Color.parseColor(Manager.getManager().colors.mainColor));
					changeTextInputColor(Manager.getManager().colors.getSecondaryColorList());
				} else {
					button.getBackground().setTint(Color.parseColor("#AAAAAA"));
					changeTextInputColor(Manager.getManager().colors.getDisabledColorList());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		buttonTextImage.setImageTintList(Manager.getManager().colors.getText2ColorList());

		// A stored phone hides the input and restyles the button, so the click listener skips the
		// number check only when Manager also holds a phone.
		SharedPreferences settings = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		String telefono = settings.getString("phone", "");
		if (!telefono.isEmpty()) {
			// El usuario ya ha iniciado sesión, no solicitar el número de teléfono
			textInputLayout.setVisibility(View.GONE);

			button.getBackground().setTint(Color.parseColor(Manager.getManager().colors.mainColor));
			// With the field gone, the button takes the full width and any horizontal offset is
			// cleared.
			button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setTranslationX(0);

			TextView buttonText = mainView.findViewById(R.id.buttonText);
			buttonText.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
			buttonText.setVisibility(View.VISIBLE);
		}

		return mainView;
	}

	private void changeTextInputColor(ColorStateList colorStateList) {
		textInputLayout.setBoxStrokeColorStateList(colorStateList);
		textInputLayout.setHintTextColor(colorStateList);
	}

	// Validación de los 9 digitos y si empieza con un 6 o un 7, o de 11 digitos
	public boolean checkNumber(CharSequence s) {
		// Examples: "612345678" passes, "512345678" fails (wrong first digit), and any 11
		// characters pass, with no digit check.
		return (s.length() == 9 && (s.charAt(0) == '6' || s.charAt(0) == '7')) || s.length() == 11;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Dots only appear with two or more items, and the page-change callback below indexes
		// them, so both stay behind the same size check.
		if (Manager.getManager().sliderItems.size() > 1) {
			dotsContainer.setVisibility(View.VISIBLE);

			for (int i = 0; i < Manager.getManager().sliderItems.size(); i++) {
				ImageView dot = new ImageView(contexto);

				dot.setImageTintList(Manager.getManager().colors.getSecondaryColorList());

				if (i != 0) {
					activateDot(dot, false);
				} else {
					activateDot(dot, true);
				}

				int position = i;
				// Dot i jumps without animation to page i + 2, which the index version of
				// activateDot maps back to dot i.
				dot.setOnClickListener(view1 -> viewPager2.setCurrentItem(position + 2, false));
				dotsContainer.addView(dot);
			}
		} else {
			dotsContainer.setVisibility(View.GONE);
		}

		viewPager2.setAdapter(new SliderAdapter(Manager.getManager().sliderItems));

		if (Manager.getManager().sliderItems.size() > 1) {
			// The carousel starts on page 2, the page that dot 0 stands for.
			viewPager2.setCurrentItem(2, false);

			// Only this first advance waits 4 s, and each later one is scheduled by onPageSelected
			// at 6 s.
			sliderHandler.postDelayed(sliderRunnable, 4000);

			viewPager2.setPageTransformer((page, position) -> {
				// Si la posición es un número entero, restante = 1; si no, restante = 1 - Math.abs(position) + 0.1
				float restante = ((position % 1) == 0.0F) ? 1 : (1 - Math.abs(position)) + 0.1f;
				page.setAlpha(restante);
			});

			viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageSelected(int position) {
					super.onPageSelected(position);

					activateDot(position, Manager.getManager().sliderItems.size());

					// The pending advance is dropped before a new one is posted, so only one is
					// ever queued, and each new page restarts the 6 s wait.
					sliderHandler.removeCallbacks(sliderRunnable);
					sliderHandler.postDelayed(sliderRunnable, 6000);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					super.onPageScrollStateChanged(state);

					// Dragging stops the auto-advance, and the next selected page posts it again.
					if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
						sliderHandler.removeCallbacks(sliderRunnable);
					}

					if (state == ViewPager2.SCROLL_STATE_IDLE || state == ViewPager2.SCROLL_STATE_DRAGGING) {
						// Example with 3 items: resting or dragging on page 0 jumps to page 3, and
						// on page 4 jumps to page 1, both without animation.
						if (viewPager2.getCurrentItem() == 0) {
							viewPager2.setCurrentItem(Manager.getManager().sliderItems.size(), false);
						} else if (viewPager2.getCurrentItem() == Manager.getManager().sliderItems.size() + 1) {
							viewPager2.setCurrentItem(1, false);
						}
					}
				}
			});
		}

		// Coger el boton de atrás del teléfono para salir de la app
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				//Cerrar App
				getActivity().finish();
			}
		};

		// Tying the callback to the view lifecycle removes it when the view is destroyed, so
		// pressing back here closes the activity instead of going back.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The slider is scheduled again in onViewCreated, so the pending advance goes with this view.
		sliderHandler.removeCallbacks(sliderRunnable);
	}

	/**
	 * Moves one page forward with animation and doesn't post itself again, so the cycle continues
	 * only through onPageSelected.
	 */
	private final Runnable sliderRunnable = () -> {
		viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1, true);
	};

	private void activateDot(int index, int totalSize) {
		// Shifts the page index back by 2 and wraps negative results. Example with 3 items: page 1
		// gives 1 - 2 = -1, then 3 + -1 = 2, the last dot, and page 4 gives dot 2.
		int newIndex = index - 2 < 0 ? totalSize + (index - 2) : index - 2;

		for (int i = 0; i < totalSize; i++) {
			// This expects dotsContainer to hold at least totalSize children, the dots built in
			// onViewCreated.
			ImageView dot = (ImageView) dotsContainer.getChildAt(i);

			dot.setImageTintList(Manager.getManager().colors.getSecondaryColorList());

			if (i == newIndex) {
				activateDot(dot, true);
			} else {
				activateDot(dot, false);
			}
		}
	}

	private void scaleDot(View dot, float scale) {
		dot.setScaleX(scale);
		dot.setScaleY(scale);
	}

	/**
	 * Active dots are filled, at 0.85 scale and alpha 150 of 255, while inactive ones are
	 * outlined, at 0.7 scale and alpha 100.
	 */
	private void activateDot(ImageView dot, boolean isActive) {
		dot.setImageResource(isActive ? R.drawable.circle_filled : R.drawable.circle_border);
		scaleDot(dot, isActive ? 0.85f : 0.7f);
		dot.setImageAlpha(isActive ? 150 : 100);
	}
}
