/*
 * Shows the user's main menu: the central's logo and description, plus entries that navigate to
 * the profile, scheduled services, history and promotions screens. A phone-assistance panel either
 * starts a call or shows the number. The logo comes from Manager.central.logoBitmap when present;
 * otherwise DownloadImageTask fetches it from logoUrl and stores it back there for later screens.
 * Toolbar back and system back both go through goBack, which closes the assistance panel before
 * leaving the screen.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.InputStream;
import java.net.URL;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;

public class MenuUsuarioFragment extends Fragment {
    private LinearLayout perfil;
    private LinearLayout programados;
    private LinearLayout asistencia;
    private LinearLayout history;
    private LinearLayout promociones;
    private ImageView logo_image;
    private TextView logo_description;
    private TextView versionText;
    private TextView tlf;
    private ConstraintLayout asistenciaWindow;
    private Button asistencia_cancel;
    private Button asistencia_call;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu_usuario, container, false);
        perfil = v.findViewById(R.id.perfil);
        programados = v.findViewById(R.id.servicios_programados);
        history = v.findViewById(R.id.historial_reservas);
        logo_image = v.findViewById(R.id.logo_image);
        logo_description = v.findViewById(R.id.logo_description);
        asistencia = v.findViewById(R.id.asistencia_telefonica);
        promociones = v.findViewById(R.id.promociones);
        asistenciaWindow = v.findViewById(R.id.asistencia);
        asistencia_cancel = v.findViewById(R.id.asistencia_cancelar);
        asistencia_call = v.findViewById(R.id.asistencia_llamar);
        versionText = v.findViewById(R.id.versionText);
        tlf = v.findViewById(R.id.tlf);
        versionText.setText("v4.0.2");
        logo_description.setText(Manager.getManager().central.logoDescription);
        logo_description.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        setLogo();

        // Each screen sets its own toolbar title, back icon and back handler when its view is
        // created.
        Manager.getManager().toolbar.show(getString(R.string.Menu_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v1 -> {
            goBack();
        });

        // The assistance panel starts hidden and is opened by the asistencia entry.
        asistenciaWindow.setVisibility(View.GONE);
        asistencia_cancel.setOnClickListener(view1 -> asistenciaWindow.setVisibility(View.GONE));
        asistencia_call.setOnClickListener(view1 -> {
            // The call is placed only when the stored CALL permission state is granted; otherwise
            // the tap does nothing.
            if(Manager.getManager().permissions.CALL == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Manager.getManager().central.contactPhone));
                asistenciaWindow.setVisibility(View.GONE);
                getActivity().startActivity(intent);
            }
        });
        // The scheduled-services entry and its divider are hidden only when the central's
        // programmed value is zero or less and the user has no scheduled services; either one
        // being positive shows both.
        programados.setVisibility(Manager.getManager().central.programmed<=0 && Manager.getManager().user.programmedServices.size()<=0 ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.servicios_programados_divider).setVisibility(Manager.getManager().central.programmed<=0 && Manager.getManager().user.programmedServices.size()<=0 ? View.GONE : View.VISIBLE);
        promociones.setOnClickListener(view1 -> NavHostFragment.findNavController(this).navigate(R.id.action_menuUsuarioFragment_to_promotionsListFragment));
        perfil.setOnClickListener(view1 -> {
            NavHostFragment.findNavController(this).navigate(R.id.action_menuUsuarioFragment_to_registroDireccionesFragment);
        });
        programados.setOnClickListener(view1 -> NavHostFragment.findNavController(this).navigate(R.id.action_menuUsuarioFragment_to_programmedServicesFragment));
        history.setOnClickListener(view1 -> NavHostFragment.findNavController(this).navigate(R.id.action_menuUsuarioFragment_to_historyServicesFragment));
        asistencia.setOnClickListener(view -> {
            // Without call permission, the number is shown as text and the call button is hidden,
            // so the panel offers the number to dial by hand.
            if(Manager.getManager().permissions.CALL == PackageManager.PERMISSION_DENIED) {
                tlf.setText(Manager.getManager().central.contactPhone);
                tlf.setVisibility(View.VISIBLE);
                asistencia_call.setVisibility(View.GONE);
            }
            asistenciaWindow.setVisibility(View.VISIBLE);

        });
        return v;
    }

    /**
     * Uses the cached bitmap when there is one; otherwise starts a download that fills the image
     * view when it finishes.
     */
    void setLogo() {
        if (Manager.getManager().central.logoBitmap != null)
            logo_image.setImageBitmap(Manager.getManager().central.logoBitmap);
        else
            new DownloadImageTask(logo_image).execute(Manager.getManager().central.logoUrl);
    }

    /**
     * An open assistance panel is closed first; otherwise back navigates to the addresses screen.
     */
    private void goBack() {
        if(asistenciaWindow.getVisibility()==View.VISIBLE) {
            asistenciaWindow.setVisibility(View.GONE);
        }
        else {
            NavHostFragment.findNavController(this).navigate(R.id.action_menuUsuarioFragment_to_direccionesFragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is bound to the view lifecycle, so it is removed when the menu's view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
    }

    /**
     * Downloads and decodes the logo from a URL in the background, then shows it in the given
     * image view and caches it.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            // Stays null when opening or decoding fails, because the exception is only logged.
            Bitmap logo = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            // Even a null result is stored, so a later setLogo call sees no bitmap and starts
            // another download.
            Manager.getManager().central.logoBitmap = result;
            bmImage.setImageBitmap(result);
        }
    }
}
