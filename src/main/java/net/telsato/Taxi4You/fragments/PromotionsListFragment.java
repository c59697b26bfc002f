/*
 * Lists the user's vouchers as rows showing label and amount. Tapping a row opens a detail panel
 * with the same values and a QR code built from the promotion base URL plus the voucher's url.
 * Vouchers come from Manager's cached list when it is not null; otherwise SidusHelper.GetMyVoucher
 * is requested and its answer arrives in getMyVoucher. The close button and toolbar navigation
 * both call goBack, which closes the panel first and leaves for the user menu otherwise.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.SidusVoucherEntity;
import net.telsato.Taxi4You.tools.SidusHelper;

public class PromotionsListFragment extends Fragment implements SidusHelper.SyncGetMyVoucherListener{

    private Context contexto;
    private LinearLayout promociones;
    private ImageView qrImageView;
    private TextView title;
    private TextView discount;
    private Button closeButton;

    private ConstraintLayout detailLayout;

    public PromotionsListFragment() {
        // Required empty public constructor
    }

    @Override public void onAttach(Context contexto) {
        super.onAttach(contexto);
        this.contexto = contexto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions_list, container, false);

        detailLayout = view.findViewById(R.id.detail);
        promociones = view.findViewById(R.id.promociones);
        qrImageView = view.findViewById(R.id.qrimage);
        title = view.findViewById(R.id.promotionTitle);
        discount = view.findViewById(R.id.discount);
        closeButton = view.findViewById(R.id.close_button);

        detailLayout.setVisibility(View.GONE);

        closeButton.setOnClickListener((closeView) -> {
            goBack();
        });

        // A null cache triggers the request; a non-null but empty cache goes straight to the
        // placeholder row.
        if (Manager.getManager().vouchers == null) {
            SidusHelper.GetMyVoucher(contexto, this);
        } else {
            loadVouchers((SidusVoucherEntity[])Manager.getManager().vouchers.toArray(new SidusVoucherEntity[0]));
        }

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.setTitle(getString(R.string.Menu_ItemPromotion));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener((view1) -> goBack());

        return view;
    }

    /**
     * First press closes an open voucher panel; with no panel open, it navigates to the user menu
     * screen.
     */
    private void goBack() {
        if (detailLayout.getVisibility() == View.VISIBLE)
            detailLayout.setVisibility(View.GONE);
        else
            NavHostFragment.findNavController(this).navigate(R.id.action_promotionsListFragment_to_menuUsuarioFragment);
    }

    @Override
    public void getMyVoucher(SidusVoucherEntity[] result) {
        loadVouchers(result);
    }

    /**
     * A null or empty array produces the placeholder row. Rows are appended to promociones without
     * clearing any existing ones.
     */
    private void loadVouchers(SidusVoucherEntity[] result) {
        if (result != null && result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                View prefab = this.getLayoutInflater().inflate( R.layout.promotion_adapter, null, false);

                // A missing label falls back to "Promoción".
                String title = result[i].label != null ? result[i].label : "Promoción";
                // amount is read as cents, so 1250 shows "12.50€". Zero shows "0" with no euro
                // sign.
                String price = result[i].amount != 0 ?
                        String.format("%.02f", result[i].amount / 100f) + "€" :
                        "0";
                ((TextView)prefab.findViewById(R.id.text)).setText(title);
                ((TextView)prefab.findViewById(R.id.price)).setText(price);
                // Copy of i that the click lambda can capture, since the loop variable changes.
                int elem = i;
                prefab.setOnClickListener((view) -> {
                    // Builds a 512-pixel QR encoder for the promotion base URL followed by this
                    // voucher's url.
                    QRGEncoder qrgEncoder = new QRGEncoder(
                            SidusHelper.getPromotionUrl() + result[elem].url, null, "TEXT_TYPE", 512);
                    Bitmap qrBits;
                    try {
                        this.title.setText(result[elem].label != null ? result[elem].label : "Promoción");
                        discount.setText(result[elem].amount != 0 ?
                                String.format("%.02f", result[elem].amount / 100f) + "€" :
                                "0");

                        qrBits = qrgEncoder.getBitmap();
                        qrImageView.setImageBitmap(qrBits);

                        detailLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                });

                promociones.addView(prefab);
            }
        } else {
            View adapter = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);
            ((TextView)adapter.findViewById(R.id.text)).setText(R.string.Promotions_NoPromotions);
            ((TextView)adapter.findViewById(R.id.text)).setTextSize(15f);
            ((ImageView)adapter.findViewById(R.id.image)).setImageDrawable(getResources().getDrawable(R.drawable.promotion, null));
            promociones.addView(adapter);
        }
    }
}
