package net.telsato.Taxi4You.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.ExpedientEntity;

/**
 * One row of the bookings and history lists: origin and destination, each in its own row so the
 * destination row can be hidden, and the date. The lists fill the texts themselves, and the
 * history list builds rows off the main thread, so this only inflates.
 */
public class ProgrammedLayout extends LinearLayout {

    public ProgrammedLayout(Context context, ExpedientEntity expedient, String tipo) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.programmed_service_custom_adapter, this, true);
    }
}
