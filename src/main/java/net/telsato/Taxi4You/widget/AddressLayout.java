package net.telsato.Taxi4You.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.SidusAppStreet;

/**
 * One row of the address picker, inflated from address_custom_adapter (text, text2, image); the
 * picker fills it. The tag says where the row's address comes from: CurrentUbication, UserHome,
 * UserWork or UserFavorite for the GPS and saved addresses, or the search id for a street
 * candidate, which is kept in candidato.
 */
public class AddressLayout extends LinearLayout {
    public String tag;
    public SidusAppStreet candidato;

    public AddressLayout(Context context, String tag) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.address_custom_adapter, this, true);
        this.tag = tag;
    }

    public AddressLayout(Context context, SidusAppStreet candidato, String searchId) {
        this(context, searchId);
        this.candidato = candidato;
    }
}
