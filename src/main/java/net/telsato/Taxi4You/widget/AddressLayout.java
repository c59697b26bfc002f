package net.telsato.Taxi4You.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusAppStreet;

/**
 * One row of the address picker: an icon, a title (text) and a subtitle (text2). The tag says where
 * the row's address comes from: CurrentUbication, UserHome, UserWork or UserFavorite for the GPS
 * and saved addresses, or the search id for a street candidate, which is kept in candidato.
 */
public class AddressLayout extends LinearLayout {
    public String tag;
    public SidusAppStreet candidato;

    private TextView text;
    private TextView text2;
    private ImageView image;

    public AddressLayout(Context context, String tag) {
        super(context);
        init(context);
        this.tag = tag;
        this.candidato = null;

        switch (tag) {
            case "CurrentUbication":
                fill(context.getString(R.string.Address_ItemGps), Manager.getManager().gpsLocation, R.drawable.icon_gps);
                break;
            case "UserHome":
                fill(context.getString(R.string.Address_ItemHouse), Manager.getManager().user.userAddresses.houseAddress, R.drawable.icon_home);
                break;
            case "UserWork":
                fill(context.getString(R.string.Address_ItemWork), Manager.getManager().user.userAddresses.workAddress, R.drawable.icon_work);
                break;
            case "UserFavorite":
                fill(context.getString(R.string.Address_ItemFavourite), Manager.getManager().user.userAddresses.favouriteAddress, R.drawable.icon_favorite);
                break;
        }
    }

    public AddressLayout(Context context, SidusAppStreet candidato, String searchId) {
        super(context);
        init(context);
        this.tag = searchId;
        this.candidato = candidato;

        boolean isPoi = candidato.poiCode != null && !candidato.poiCode.isEmpty();
        // "(Museo) Calle Mayor, 12": the POI name first when there is one, and a number of -1
        // means the street has none.
        text.setText((isPoi ? "(" + candidato.description + ") " : "")
                + candidato.viaTypeLong + " " + candidato.street
                + (!candidato.number.isEmpty() && !candidato.number.contains("-1") ? ", " + candidato.number : ""));
        text2.setText(candidato.city);
        image.setImageResource(isPoi ? Manager.getManager().iconList.getOrDefault(candidato.poiCode, R.drawable.icon_generic_poi) : R.drawable.brujula_direccional);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.address_custom_adapter, this, true);
        text = findViewById(R.id.text);
        text2 = findViewById(R.id.text2);
        image = findViewById(R.id.image);
    }

    private void fill(String title, Address address, int icon) {
        text.setText(title);
        text2.setText(address != null && address.address != null ? address.address : "");
        image.setImageResource(icon);
    }
}
