package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.tools.SidusHelper;

/**
 * Checks the phone typed on the register screen: the central sends a 4-digit code by SMS to the
 * number in the "tempTelefono" argument, and typing the right code stores the number and goes on
 * to the profile. The code can be sent again up to MAX_RETRIES times per run of the app.
 */
public class ValidacionFragment extends Fragment implements SidusHelper.SyncAppSendSMSListener, SidusHelper.SyncAppValidateSMSListener {
    private static final int MAX_RETRIES = 3;

    private Context contexto;
    private String telefono;
    private TextView informacionNumero;
    private EditText codigo;
    private TextView wrongCode;
    private Button reenviar;
    /**
     * Set once this screen navigates away, so a late server answer does not navigate again.
     */
    private boolean redirigido = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validacion_v2, container, false);

        informacionNumero = view.findViewById(R.id.informacion_numero);
        codigo = view.findViewById(R.id.phoneValidation);
        wrongCode = view.findViewById(R.id.wrongCode);
        reenviar = view.findViewById(R.id.buttonReenviar);

        telefono = getArguments().getString("tempTelefono");

        // The layout says above it that the code is on its way; this shows where.
        informacionNumero.setText(telefono);
        wrongCode.setVisibility(View.GONE);

        reenviar.setTextColor(Manager.getManager().colors.getText2ColorList());
        if (Manager.getManager().smsRetries < MAX_RETRIES) {
            reenviar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        } else {
            disableResend();
        }
        reenviar.setOnClickListener(v -> resend());

        Manager.getManager().toolbar.show(getString(R.string.SMS_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> goBack());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        // Tied to the view lifecycle, so the callback goes away with this view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // The code is checked as soon as its fourth digit is typed. Any other edit hides the
        // wrong-code notice.
        codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 4) {
                    SidusHelper.AppValidateSMS(contexto, telefono, s.toString(), ValidacionFragment.this);
                } else {
                    wrongCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        SidusHelper.AppSendSMS(contexto, telefono, this);
    }

    /**
     * Sends the code again while resends are left; Manager keeps the count, so leaving and coming
     * back to this screen does not give more.
     */
    private void resend() {
        if (Manager.getManager().smsRetries < MAX_RETRIES) {
            Manager.getManager().smsRetries++;
            wrongCode.setVisibility(View.GONE);
            SidusHelper.AppSendSMS(contexto, telefono, this);
        }
        if (Manager.getManager().smsRetries >= MAX_RETRIES) {
            disableResend();
        }
    }

    private void disableResend() {
        reenviar.setEnabled(false);
        reenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        wrongCode.setText(getString(R.string.SMSLimit_retry_error));
        wrongCode.setVisibility(View.VISIBLE);
    }

    private void goBack() {
        if (redirigido) return;
        redirigido = true;
        NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_registerFragment);
    }

    private void goToError() {
        if (redirigido) return;
        redirigido = true;
        Bundle b = new Bundle();
        b.putString("texto", contexto.getString(R.string.ErrorConnectionMessage));
        b.putBoolean("reintentar", true);
        NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_errorFragment, b);
    }

    /**
     * False means the server could not be reached.
     */
    @Override
    public void smsSent(boolean sent) {
        if (!sent) {
            goToError();
        }
    }

    /**
     * "Success" stores the phone and goes on to the profile, null means the server could not be
     * reached, and anything else ("Wrong") shows the wrong-code notice.
     */
    @Override
    public void smsValidated(String result) {
        if (redirigido) return;
        if (result == null) {
            goToError();
        } else if (result.equals("Success")) {
            redirigido = true;
            // commit() writes synchronously, so the phone is stored before navigate runs.
            contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("phone", telefono).commit();
            Manager.getManager().user.phone = telefono;
            NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_registroDireccionesFragment);
        } else {
            wrongCode.setText(getString(R.string.SMS_WrongCode));
            wrongCode.setVisibility(View.VISIBLE);
        }
    }
}
