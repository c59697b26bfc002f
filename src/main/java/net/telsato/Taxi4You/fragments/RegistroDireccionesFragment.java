/*
 * Shows and edits the user's profile: name, email, an email-sharing checkbox, a terms checkbox and
 * home, work and favourite addresses. Fields are filled from fragment arguments when present,
 * otherwise from the shared Manager user. Address fields and map buttons do not edit in place:
 * pickDireccion packs the whole unsaved form into a bundle under the same keys CargarCampos reads,
 * then navigates to a picker. Accept validates the form, writes it to SharedPreferences and
 * Manager.user, then opens the addresses list. The redirigido flag makes each view navigate at
 * most once.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.UserAddresses;

public class RegistroDireccionesFragment extends Fragment {
    /**
     * Set just before navigating away and cleared when the view is made again, so accept, back and
     * the pickers each navigate at most once per view.
     */
    private boolean redirigido;
    /**
     * Set in onAttach and null before it; used to open SharedPreferences and to build error-line
     * TextViews.
     */
    private Context contexto = null;
    private TextInputLayout nombreInput;
    private TextInputLayout emailInput;
    private TextInputLayout casaInput;
    private TextInputLayout workInput;
    private TextInputLayout favInput;
    private CheckBox acepta;
    private CheckBox acepta2;
    private Button acceptButton;
    private ImageButton map_house;
    private ImageButton map_work;
    private ImageButton map_fav;
    private ImageView house_icon;
    private ImageView work_icon;
    private ImageView fav_icon;
    private FrameLayout ErrorWindow;
    private LinearLayout errorList;
    private Button modificarButton;
    private TextView aviso;
    /**
     * Working set of the three addresses: replaced in CargarCampos, reset entry by entry by the
     * clear icons, serialized into picker bundles and saved on accept.
     */
    private UserAddresses userAddresses = new UserAddresses();
    /**
     * Hint colour of the email box, read at the top of setLayoutColors before any box is
     * recoloured; empty address boxes fall back to it.
     */
    private ColorStateList defaultHintColor;

    public RegistroDireccionesFragment() {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registro_direcciones_v2, container, false);

        TextView textview = view.findViewById(R.id.textview_first);

        nombreInput = view.findViewById(R.id.nombre);
        emailInput = view.findViewById(R.id.email);
        casaInput = view.findViewById(R.id.direccionCasa);
        workInput = view.findViewById(R.id.direccionTrabajo);
        favInput = view.findViewById(R.id.direccionFavorita);
        acepta = view.findViewById(R.id.acepta);
        acepta2 = view.findViewById(R.id.acepta2);
        acceptButton = view.findViewById(R.id.acceptButton);

        map_house = view.findViewById(R.id.map_house);
        map_work = view.findViewById(R.id.map_work);
        map_fav = view.findViewById(R.id.map_fav);
        house_icon = view.findViewById(R.id.house_icon);
        work_icon = view.findViewById(R.id.work_icon);
        fav_icon = view.findViewById(R.id.fav_icon);

        ErrorWindow = view.findViewById(R.id.ErrorWindow);
        errorList = view.findViewById(R.id.errorList);

        modificarButton = view.findViewById(R.id.botonModificar);

        aviso = view.findViewById(R.id.aviso);
        aviso.setVisibility(View.GONE);

        Manager.getManager().toolbar.show(getString(R.string.Profile_NavbarTitle));

        // Map button listeners
        map_house.setOnClickListener(v -> pickDireccion("home", true));
        map_work.setOnClickListener(v -> pickDireccion("work", true));
        map_fav.setOnClickListener(v -> pickDireccion("fav", true));

        // The back arrow appears only for a user who already has a name; the same empty-name test
        // in navBack decides between finishing the activity and returning to the list.
        if (!Manager.getManager().user.name.isEmpty()) {
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
            Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> navBack());
        }

        Spannable wordtoSpan =  new SpannableString(getString(R.string.Profile_PrivacityText) + " " + getString(R.string.Profile_PrivacityLink));
        // The link text is appended last, so indexOf always finds it; if the same words also occur
        // earlier in the privacy text, the styling starts at that earlier match and runs to the
        // end.
        int subIndex = wordtoSpan.toString().indexOf(getString(R.string.Profile_PrivacityLink));
        wordtoSpan.setSpan(new UnderlineSpan(), subIndex, wordtoSpan.length(), 0);
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), subIndex, wordtoSpan.length(), 0);
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")), subIndex, wordtoSpan.length(), 0);

        textview.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        textview.setOnClickListener(v -> {
            Uri uri = Uri.parse("");

            if (!Manager.getManager().central.privatePolicyUrl.isEmpty()) {
                // A policy URL ending in ".pdf" gets a document-viewer prefix so it opens in the
                // browser; any other URL is opened unchanged.
                String urlAppend = Manager.getManager().central.privatePolicyUrl.endsWith(".pdf") ? "https://docs.google.com/viewer?url=" : "";
                uri = Uri.parse(urlAppend + Manager.getManager().central.privatePolicyUrl);
            }

            // With no policy URL there is nothing to open.
            if (uri.toString().isEmpty()) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        acceptButton.setOnClickListener(v -> {
            if (redirigido) return;

            // Passing true fills and shows the error window when the form is invalid, so nothing
            // is saved or navigated.
            if (checkValidity(true)) {
                GuardarDatos();
                // Set after saving and before navigating so a second tap during the transition
                // does nothing.
                redirigido = true;

                Bundle bundle = new Bundle();

                // The "drawer" flag is forwarded only when this screen was opened with fromDrawer
                // set to true.
                if (getArguments() != null && getArguments().containsKey("fromDrawer") && getArguments().getBoolean("fromDrawer", false)) {
                    bundle.putBoolean("drawer", true);
                }

                NavHostFragment.findNavController(this).navigate(R.id.action_registroDireccionesFragment_to_direccionesFragment, bundle);
            }
        });

        // Hiding the window is all this button does; the entered values stay so the user can
        // correct them.
        modificarButton.setOnClickListener(v -> ErrorWindow.setVisibility(View.GONE));

        // Typing in name or email reruns the silent check, which only retints the accept button;
        // email itself does not affect validity.
        setRequiredFieldListener(nombreInput);
        setRequiredFieldListener(emailInput);

        acepta2.setOnCheckedChangeListener((button, isChecked) -> checkValidity());

        // Set all clear input buttons
        setClearFieldButton(casaInput, "home");
        setClearFieldButton(workInput, "work");
        setClearFieldButton(favInput, "fav");

        ErrorWindow.setVisibility(View.GONE);

        // Fields must be loaded before setLayoutColors, because address hint colours depend on
        // whether each box already holds text.
        CargarCampos();
        setLayoutColors();

        return view;
    }

    private void setLayoutColors() {
        // Store default hint color from a non colored box
        defaultHintColor = emailInput.getDefaultHintTextColor();

        // Colours variable initialization
        changeTextInputColor(nombreInput, Manager.getManager().colors.getDisabledColorList());
        changeTextInputColor(emailInput, Manager.getManager().colors.getDisabledColorList());
        // True gives the address boxes the secondary end-icon tint and a hint colour chosen from
        // their current text.
        changeTextInputColor(casaInput, Manager.getManager().colors.getSecondaryColorList(), true);
        changeTextInputColor(workInput, Manager.getManager().colors.getSecondaryColorList(), true);
        changeTextInputColor(favInput, Manager.getManager().colors.getSecondaryColorList(), true);

        acepta.setButtonTintList(Manager.getManager().colors.getDisabledColorList());
        acepta2.setButtonTintList(Manager.getManager().colors.getDisabledColorList());

        map_house.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());
        map_work.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());
        map_fav.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());
        house_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
        work_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
        fav_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());

        modificarButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
    }

    private void refreshTextInput(TextInputLayout inputLayout, String text) {
        inputLayout.getEditText().setText(text);
        // The end icon is the clear button, so it shows only when there is text to clear.
        inputLayout.setEndIconVisible(!text.isEmpty());
    }

    private void changeTextInputColor(TextInputLayout inputLayout, ColorStateList colorList) {
        changeTextInputColor(inputLayout, colorList, false);
    }

    private void changeTextInputColor(TextInputLayout inputLayout, ColorStateList colorList, boolean resetSecondaryToDefault) {
        inputLayout.setBoxStrokeColorStateList(colorList);
        inputLayout.setHintTextColor(colorList);

        inputLayout.getEditText().setTextCursorDrawable(null);

        // Example: an empty address box keeps defaultHintColor; a box showing "Main St, 4" gets
        // the secondary colour.
        if (resetSecondaryToDefault) {
            boolean noText = inputLayout.getEditText().length() == 0;
            inputLayout.setDefaultHintTextColor(noText ? defaultHintColor : Manager.getManager().colors.getSecondaryColorList());
            inputLayout.setEndIconTintList(Manager.getManager().colors.getSecondaryColorList());
        }
    }

    private void setRequiredFieldListener(TextInputLayout inputLayout) {
        // Fires on every character change, so the accept button tint tracks the form live.
        inputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkValidity();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setClearFieldButton(TextInputLayout inputLayout, String tag) {
        // The tag selects which entry of userAddresses is reset; a tag matching no case resets
        // nothing but still empties the box.
        inputLayout.setEndIconOnClickListener((field) -> {
            switch (tag) {
                case "home" -> userAddresses.houseAddress.reset();
                case "work" -> userAddresses.workAddress.reset();
                case "fav" -> userAddresses.favouriteAddress.reset();
            }

            refreshTextInput(inputLayout, "");
            // The box is now empty, so its hint returns to the default colour, as
            // changeTextInputColor would choose for empty text.
            inputLayout.setDefaultHintTextColor(defaultHintColor);
        });
    }

    /**
     * Both the toolbar arrow and system back land here; when the error window is open, back only
     * closes it.
     */
    private void navBack() {
        if (ErrorWindow.getVisibility() == View.VISIBLE) {
            ErrorWindow.setVisibility(View.GONE);
        } else {
            if (redirigido) return;
            redirigido = true;

            if (Manager.getManager().user.name.isEmpty()) {
                // With no saved name there is no profile to return to, so shared state is reset
                // and the activity closes.
                Manager.getManager().reset();
                getActivity().finish();
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("drawer", true);

                NavHostFragment.findNavController(this).navigate(R.id.action_registroDireccionesFragment_to_direccionesFragment, bundle);
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts unlocked, so returning here after a navigation allows another one.
        redirigido = false;

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navBack();
            }
        };

        // Bound to the view lifecycle, so the callback is removed with the view and does not pile
        // up on each recreation.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // Tapping the address text opens the text picker; the map buttons set in onCreateView open
        // the map picker for the same tag.
        casaInput.getEditText().setOnClickListener(v -> pickDireccion("home"));
        workInput.getEditText().setOnClickListener(v -> pickDireccion("work"));
        favInput.getEditText().setOnClickListener(v -> pickDireccion("fav"));
    }

    private void GuardarDatos() {
        Gson gson = new Gson();

        // Each value is written with its own synchronous commit; the trimmed strings match what
        // RefrescarManager stores in memory.
        contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("nombre", nombreInput.getEditText().getText().toString().trim()).commit();
        contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("email", emailInput.getEditText().getText().toString().trim()).commit();
        contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("aceptaEnvioEmail", acepta.isChecked()).commit();
        contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("aceptaTerminos", acepta2.isChecked()).commit();
        // userAddresses can be null when the "address" argument held JSON that Gson parsed to
        // null; in that case the stored entry is left as it was.
        if (userAddresses != null) contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("userAddresses", gson.toJson(userAddresses)).commit();

        RefrescarManager();
    }

    private void RefrescarManager() {
        Manager.getManager().user.name = nombreInput.getEditText().getText().toString().trim();
        Manager.getManager().user.email = emailInput.getEditText().getText().toString().trim();
        Manager.getManager().user.shareEmail = acepta.isChecked();
        Manager.getManager().user.acceptTerms = acepta2.isChecked();
        // A null userAddresses leaves the user's previous addresses in place.
        if (userAddresses != null) Manager.getManager().user.userAddresses = userAddresses;
    }

    private void CargarCampos() {
        // Each field prefers its argument key, so a form sent to a picker and shown again with
        // those arguments overrides the stored profile.
        nombreInput.getEditText().setText(getArguments() != null && getArguments().containsKey("name") ? getArguments().getString("name") : Manager.getManager().user.name);
        emailInput.getEditText().setText(getArguments() != null && getArguments().containsKey("email") ? getArguments().getString("email") : Manager.getManager().user.email);
        acepta.setChecked(getArguments() != null && getArguments().containsKey("accept") ? getArguments().getBoolean("accept") : Manager.getManager().user.shareEmail);
        acepta2.setChecked(getArguments() != null && getArguments().containsKey("acceptTerms") ? getArguments().getBoolean("acceptTerms") : Manager.getManager().user.acceptTerms);

        Gson gson = new Gson();
        userAddresses = getArguments() != null && getArguments().containsKey("address") ? gson.fromJson(getArguments().getString("address"), UserAddresses.class) : new UserAddresses(Manager.getManager().user.userAddresses);

        if (userAddresses != null) {
            // Example: shortAddress "Main St" with number "4" shows "Main St, 4"; with an empty
            // number it shows "Main St", and with both empty the box is blank and hides its clear
            // icon.
            refreshTextInput(casaInput, userAddresses.houseAddress.shortAddress + (userAddresses.houseAddress.number.isEmpty() ? "" : ", " + userAddresses.houseAddress.number));
            refreshTextInput(workInput, userAddresses.workAddress.shortAddress + (userAddresses.workAddress.number.isEmpty() ? "" : ", " + userAddresses.workAddress.number));
            refreshTextInput(favInput, userAddresses.favouriteAddress.shortAddress + (userAddresses.favouriteAddress.number.isEmpty() ? "" : ", " + userAddresses.favouriteAddress.number));
        }

        // Silent check so the accept button starts with the right tint.
        checkValidity();
    }

    private void pickDireccion(String tag) {
        pickDireccion(tag, false);
    }

    private void pickDireccion(String tag, boolean isMap) {
        Bundle bundle = new Bundle();
        Gson gson = new Gson();

        bundle.putString("tag", tag);
        bundle.putString("address", gson.toJson(userAddresses));
        // Name and email go out untrimmed so the user's exact text comes back in CargarCampos.
        bundle.putString("name", nombreInput.getEditText().getText().toString());
        bundle.putString("email", emailInput.getEditText().getText().toString());
        bundle.putBoolean("accept", acepta.isChecked());
        bundle.putBoolean("acceptTerms", acepta2.isChecked());

        // The bundle is built before this check, but navigation happens only once per view.
        if (redirigido) return;
        redirigido = true;
        NavHostFragment.findNavController(this).navigate(isMap ? R.id.action_registroDireccionesFragment_to_direccionMapaFragment : R.id.action_registroDireccionesFragment_to_direccionFragment, bundle);
    }

    private boolean checkValidity(boolean showError) {
        String nombre = nombreInput.getEditText().getText().toString().trim();
        // Valid only when the trimmed name has at least three characters and the terms box is
        // ticked; "  Al " trims to "Al", length 2, so it fails.
        boolean isValid = nombre.length() >= 3 && acepta2.isChecked();

        if (!isValid && showError) {
            // Cleared first so repeated failed accepts do not stack duplicate messages.
            errorList.removeAllViews();

            if (nombre.length() < 3) {
                createErrorText(getString(R.string.ProfileModal_Name));
            }

            if (!acepta2.isChecked()) {
                createErrorText(getString(R.string.ProfileModal_Privacity));
            }

            ErrorWindow.setVisibility(View.VISIBLE);
        }

        // The tint is updated on every call, whether or not errors are shown.
        acceptButton.setBackgroundTintList(isValid ? Manager.getManager().colors.getMainColorList() : Manager.getManager().colors.getDisabledColorList());

        return isValid;
    }

    private boolean checkValidity() {
        return checkValidity(false);
    }

    private void createErrorText(String text) {
        LinearLayout.LayoutParams lparamsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 10 left and 20 top, so lines stack with a gap.
        lparamsText.setMargins(10,20,0,0);

        TextView nombreError = new TextView(contexto);
        nombreError.setLayoutParams(lparamsText);
        nombreError.setText( "\u2022" + "  " + text);

        errorList.addView(nombreError);
    }
}
