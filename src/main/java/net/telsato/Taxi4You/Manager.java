/*
 * Holds the app's process-wide state in one lazily created singleton: central settings, colours,
 * user data, addresses, payment terminal settings and lookup tables for street-type abbreviations
 * and category icons. Callers reach it through getManager(), and SaveManager and LoadManager turn
 * it into a byte array and back with Java serialization, replacing the shared instance on load.
 * User, Permissions, Central and Colors are non-static inner classes, so each object belongs to
 * the manager that built it and is serialized with it. Helper methods read this shared state to
 * colour the toolbar and payment screens, expand or shorten street types, animate view heights and
 * check how close the first programmed service is.
 */
package net.telsato.Taxi4You;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UIDirectPaymentConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.entities.Restriction;
import net.telsato.Taxi4You.entities.SidusVoucherEntity;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.widget.SliderItem;

import org.json.JSONObject;

/**
 * Serializable so SaveManager can write the whole object graph; writeObject only succeeds if every
 * non-transient object it reaches is serializable too.
 */
public class Manager  implements Serializable {
    public boolean loaded;
    /**
     * Transient, so SaveManager leaves it out and it comes back null after deserialization;
     * LoadManager then builds an empty one, which needs setToolbar before its view methods work.
     */
    public transient Toolbar toolbar;
    public Permissions permissions;
    public Central central;
    public Colors colors;
    public JSONObject additionalConfiguration;
    public Address origenAddress;
    public Address destinationAddress;
    public Address gpsLocation;
    public User user;
    public ArrayList<SliderItem> sliderItems;
    public boolean isBackgrounded;
    /**
     * Keys are lower-cased short street-type codes and values are lower-cased full names, filled
     * by the constructor from the two parallel arrays and scanned by getShortAddress and
     * getLongAddress.
     */
    private Map<String, String> _viaTypes;
    /**
     * Maps category codes to drawable resource ids; loadIconsDictionary fills it, and a code it
     * never adds gives null from get.
     */
    public Map<String,Integer> iconList;

    // Configuración del uso de TPV virtual Lorlavan
    public String lorlavanLicense;
    public String lorlavanFuc;
    public String lorlavanTerminal;

    // Configuración de colores splash (Iniciar sesión)
    public String splashBackgroundColor;
    // Color por defecto
    public String defaultColor;
    // Splash
    public int splashBackground;
    /**
     * Both hold drawable resource ids, not colours.
     */
    public int splashLogo;

    /**
     * Parallel arrays: entry i of _shortDesc pairs with entry i of _longDesc, so an entry added to
     * one must go in the other at the same position.
     */
    private String[] _shortDesc;
    private String[] _longDesc;

    /**
     * Starts at 0 and is not changed anywhere in this class.
     */
    public int smsRetries;
    /**
     * Null until something assigns a list, so readers must check for null first.
     */
    public ArrayList<SidusVoucherEntity> vouchers;


    /**
     * The one shared manager; getManager creates it on demand, and setManager and LoadManager
     * replace it.
     */
    private static Manager instance = null;

    /**
     * Returns the same object on every call until setManager or LoadManager swaps in another one.
     */
    public static Manager getManager() {
        if (instance== null) {
            instance=new Manager();
        }
        return instance;
    }

    /**
     * Passing null makes the next getManager call build a new manager with default values.
     */
    public static void setManager(Manager manager)
    {
        instance = manager;
    }

    /**
     * Private, so new managers only come from getManager; deserialization does not run this
     * constructor, so these defaults apply only to freshly built managers.
     */
    private Manager() {
        loaded = false;
        // The inner objects are created here because they are non-static and need this manager as
        // their enclosing instance.
        toolbar = new Toolbar();
        permissions = new Permissions();
        central = new Central();
        colors = new Colors();
        additionalConfiguration = null;
        origenAddress = new Address();
        destinationAddress = new Address();
        gpsLocation = new Address();
        user = new User();
        sliderItems = new ArrayList<>();
        isBackgrounded = false;
        _viaTypes = new HashMap<>();
        iconList = new HashMap<>();

        lorlavanLicense = "";
        lorlavanFuc = "sdffsdf";
        lorlavanTerminal = "sdffsdf";

        splashBackgroundColor = "#000000";
        defaultColor = "#fe0000";
        splashBackground = R.drawable.splash_fondo;
        splashLogo = R.drawable.bdn;

        smsRetries = 0;
        // Left null, not empty; see the field comment.
        vouchers = null;

        _shortDesc = new String[]{"ACC", "AL", "AND", "AV","ATP","AU","BJD","BL", "BO", "BR", "BV",
                "CARR", "CRIL", "CG", "CH", "CI", "CJA","CJON","C","CN","CNO","COST", "CP", "CA", "CS", "CT","CU","ED", "EJ", "EN", "ES",
                "FI", "GJ", "GR", "GTA", "JDNS","IP","LT", "LG", "LM", "MC", "MO","MS",
                "MU", "OTR", "PA", "PB","POB", "PJE",
                "PL", "PZT", "PLZ", "POL", "PN", "PO", "PP", "PQ", "PR", "P\u00ba", "PT", "PTE","PRTA",
                "PY", "PZ","RBLA", "RD","RED", "RI", "RS", "RT", "SB", "SE", "SN","TSRA", "TRV", "TS", "UR", "V", "VR", "ZN",
                "ALT", "ANT", "ARRAB", "BARDA", "BOUL", "CLZDS", "PSLA","PORT", "RML", "RPS", "RIB", "SEND", "SUB",
                "CMPA", "CTN", "COOP", "ENT", "ESC", "ESCT", "EST", "EXP", "FLD",
                "G", "JRD", "VG", "VDTO", "CPT","ATJ","EPQ","GRV","ALDP","ALDPT","AUZ","AUZT","BD","NAG","ZB","BDA","BRB","BLB","EG","MLZ","ENPZ","ENPZX","ERBL","ERP","ERBR",
                "ESTT","ETBD","ETXD","GN","HZTG","HRBD","IBBD","IBTK","IGR","INDTD","KA","K","LZPN","PTK","KL","KLX","KLZ","KT","KOOP","LBBD","LD","LRTG","MLD","MDT","PK","SARR",
                "PKA","PSLK","PSELK","PLZX","PLGN","TLD","URBZ","URBD","ZHBD","ZUB","ZMD","ZMKL","AVGD","BXDA","B","CM","CRR","CRO","CST","DREC","ESCL",
                "GRUP","J","JDRNS","MOLL","PARC","PAS","PTGE","PG","PL\u00c7","RA","TORR","TRAV","TRVS"};

        _longDesc= new String[]{"ACCESO", "ALAMEDA", "ANDADOR", "AVENIDA","AUTOPISTA","AUTOVIA","BAJADA","BLOQUE", "BARRIO", "BARRANCO",
                "BULEVAR", "CARRERA", "CARRIL", "CAMPING", "CHALET", "CIRCUNVALACION", "CALLEJA","CALLEJON","CALLE","COLONIA",
                "CAMINO", "COSTANILLA", "COMPLEJO", "CARRETERA", "CASERIO","CUESTA", "CUEVAS", "EDIFICIO", "EJE", "ENTRADAS", "ESTACION",
                "FINCA", "GRANJA", "GRUPO", "GLORIETA", "JARDINES", "PUNTO DE INTERES", "LISTADO", "LUGAR", "LOMA",
                "MERCADO", "MONASTERIO","MASIA", "MUELLE", "OTROS", "PATIO", "POBLADO", "POBLACION", "PASAJE", "PLAZA", "PLAZOLETA",
                "PLAZUELA", "POLIGONO", "PANTANO", "PASO", "PORTA", "PARQUE", "PROLONGACION", "PASEO", "PUERTO",
                "PUENTE", "PUERTA", "PLAYA", "POZO", "RAMBLA", "RONDA","RED", "RINCON", "RESIDENCIAL", "ROTONDA",
                "SUBIDA", "SECTOR", "SENDA", "TRAVESERA","TRAVESIA", "TRASERA", "URBANIZACION", "VIA", "VEREDA", "ZONA",
                "ALTO", "ANTIGUA", "ARRABAL", "BARRIADA", "BOULEVARD", "CALZADAS", "PASARELA","PORTAL", "RAMAL", "RAMPAS",
                "RIBERA", "SENDERO", "SUBUDA", "CAMPA", "CANTON", "COOPERATIVA", "ENTRADA", "ESCALERAS", "ESCALINATAS", "ESTRADA",
                "EXPLANADA", "FALDA", "GRAN", "JARDIN", "VEGA","VIADUCTO", "PARTICULAR", "ATAJO", "ENTRADA PARQUE",
                "GRAN VIA","ALDAPA","ALDAPETA","AUZOA","AUZOTEGIA","BIDE","NAGUSIA","ZABALA","BIDEA","BIRIBILGUA",
                "BULEBARRA","EGOITZA","MULTZOA","ENPARANTZA","ENPARANTZATXOA","ERRABALA","ERREPIDEA",
                "ERRIBERA","ESTARTA","ETORBIDEA","ETXALDEA","GUNEA","HAUZATEGIA","HIRIBIDEA","IBILBIDEA",
                "IBILTOKIA","IGOERA","INDUSTRIALDEA","KAIA","KALE","LUZAPENA","PARTIKULARRA","KALEA","KALEITXIA",
                "KALTZADA","KANTOIA","KOOPERATIBA","LABURBIDE","LANDA","LORATEGIAK","MAILADIA","MENDATEA","PARKE",
                "SARRERA","PARKEA","PASALEKUA","PASEALEKUA","PLAZATXOA","POLIGONOA","TALDEA","URBANIZAZIOA",
                "URIBIDEA","ZEHARBIDEA","ZUBIA","ZUMARDIA","ZUMARKALEA","AVINGUDA", "BAIXADA", "BARRI", "CAMI", "CARRER",
                "CARRERO","COSTA", "DRECERA", "ESCALES", "GRUP", "JARDI", "JARDINS","MOLL", "PARC", "PAS", "PASSATGE", "PASSEIG",
                "PLA\u00c7A", "RIERA", "TORRENT","TRAVESSERA","TRAVESSIA"};

        // Lower-cases both sides, so "AV" becomes key "av" mapped to "avenida". _longDesc must be
        // at least as long as _shortDesc or the loop fails, and a repeated short code would
        // overwrite its earlier pair in the map.
        for(int i = 0; i < _shortDesc.length; i++)
        {
            _viaTypes.put(_shortDesc[i].toLowerCase(), _longDesc[i].toLowerCase());
        }

        // Runs last, after iconList has been created above.
        loadIconsDictionary();
    }

    /**
     * Two codes share the museum icon.
     */
    private void loadIconsDictionary()
    {
        iconList.put("C005", R.drawable.icon_aeropuerto);
        iconList.put("C009",R.drawable.icon_hospital);
        iconList.put("C013", R.drawable.icon_hotel);
        iconList.put("C030", R.drawable.icon_museo);
        iconList.put("C037", R.drawable.icon_museo);
    }

    /**
     * Writes this manager and everything it holds, except the transient toolbar, into a new byte
     * array. An IOException is thrown if any object it reaches is not serializable.
     */
    public byte[] SaveManager() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(this);
        out.flush();

        return bos.toByteArray();
    }

    /**
     * The result goes into the static instance, not into this object, so callers must use
     * getManager() afterwards to see the restored state.
     */
    public void LoadManager(byte[] stream) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stream));
        instance = (Manager) in.readObject();
        // The toolbar is null because it is transient. It is rebuilt with instance.new so that its
        // colour lookups read the restored manager's colors.
        if (instance.toolbar == null) {
            instance.toolbar = instance.new Toolbar();
        }
        in.close();
    }

    /**
     * Colours, permissions, Lorlavan settings and the lookup tables survive a reset. The manager is
     * marked as backgrounded afterwards.
     */
    public void reset(){
        origenAddress.reset();
        destinationAddress.reset();
        // Central.reset keeps provinceCode, errorCode, name, companyName, contactPhone,
        // deltaTimeProgrammed, maxProgrammedDays, phonesWhenNotFound, active and logoBitmap.
        central.reset();
        gpsLocation.reset();
        user.reset();
        // A new list rather than clear(), so a caller still holding the old list keeps its items.
        sliderItems = new ArrayList<>();
        isBackgrounded = true;
    }

    /**
     * User data and three service lists; a non-static inner class, so it must be created through a
     * Manager instance.
     */
    public class User implements Serializable {
        public String name;
        public String phone;
        public String email;
        public Boolean shareEmail;
        public Boolean acceptTerms;
        public UserAddresses userAddresses;
        public ArrayList<ExpedientEntity> programmedServices;
        public ArrayList<ExpedientEntity> immediateServices;
        public ArrayList<ExpedientEntity> servedServices;

        public User() {
            name = "";
            phone = "";
            email = "";
            shareEmail = acceptTerms = false;
            userAddresses = new UserAddresses();
            programmedServices = new ArrayList<>();
            immediateServices = new ArrayList<>();
            servedServices = new ArrayList<>();
        }

        /**
         * Sets the same values as the constructor, replacing the address book and every service
         * list with new empty objects.
         */
        public void reset() {
            name = "";
            phone = "";
            email = "";
            shareEmail = acceptTerms = false;
            userAddresses = new UserAddresses();
            programmedServices = new ArrayList<>();
            immediateServices = new ArrayList<>();
            servedServices = new ArrayList<>();
        }
    }

    /**
     * No constructor, so both permission values start at Java's default of 0.
     */
    public class Permissions implements Serializable {
        public int CALL;
        public int LOCATION;
    }

    public class Central implements Serializable {
        public String defaultLatitude;
        public String defaultLongitude;
        public String privatePolicyUrl;
        public String provinceCode;
        public String suggestedProvince;
        public boolean active;
        public String errorCode;
        public String name;
        public String companyName;
        public String contactPhone;
        public ArrayList<Restriction> restrictionList;
        public int immediate;
        public int programmed;
        public String deltaTimeProgrammed;
        public int maxProgrammedDays;
        public int advance;
        public String logoUrl;
        public Bitmap logoBitmap;
        public String logoDescription;
        public int paymentMode;
        public String phonesWhenNotFound;

        /**
         * Coordinates are kept as strings ("0.0") and active starts true; logo fields start null
         * until a logo is loaded.
         */
        public Central() {
            defaultLatitude = "0.0";
            defaultLongitude = "0.0";
            privatePolicyUrl = "";
            provinceCode = "";
            suggestedProvince = "";
            active = true;
            errorCode = "";
            name = "";
            companyName = "";
            contactPhone = "";
            restrictionList = new ArrayList<>();
            immediate = 0;
            programmed = 0;
            deltaTimeProgrammed = "";
            maxProgrammedDays = 0;
            advance = 0;
            logoUrl = null;
            logoBitmap = null;
            logoDescription = null;
            paymentMode = 0;
            phonesWhenNotFound = "";
        }

        /**
         * Only clears part of the settings; see the list kept by Manager.reset.
         */
        public void reset() {
            defaultLatitude = "0.0";
            defaultLongitude = "0.0";
            privatePolicyUrl = "";
            suggestedProvince = "";
            restrictionList = new ArrayList<>();
            immediate = 0;
            programmed = 0;
            advance = 0;
            logoUrl = null;
            logoDescription = null;
            paymentMode = 0;
        }
    }

    /**
     * Colours are stored as hex strings and parsed by Color.parseColor when used, so an invalid
     * string only fails, with IllegalArgumentException, at that point.
     */
    public class Colors implements Serializable {
        public String mainColor;
        public String secondaryColor;
        public String aux1Color;
        public String aux2Color;
        public String text1Color;
        public String text2Color;

        public Colors() {
            mainColor = "#AAAAAA";
            secondaryColor = "#AAAAAA";
            aux1Color = "#AAAAAA";
            aux2Color = "#AAAAAA";
            text1Color = "#AAAAAA";
            text2Color = "#AAAAAA";
        }

        /**
         * Builds a one-entry ColorStateList for the enabled state from mainColor, parsed again on
         * each call so later changes to the field apply.
         */
        public ColorStateList getMainColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(mainColor)
            };
            return new ColorStateList(states, colors);
        }

        /**
         * Always grey "#AAAAAA", the same value the constructor gives every colour, whatever the
         * fields hold.
         */
        public ColorStateList getDisabledColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor("#AAAAAA")
            };
            return new ColorStateList(states, colors);
        }

        public ColorStateList getSecondaryColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(secondaryColor)
            };
            return new ColorStateList(states, colors);
        }

        public ColorStateList getAux1ColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(aux1Color)
            };
            return new ColorStateList(states, colors);
        }

        public ColorStateList getAux2ColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(aux2Color)
            };
            return new ColorStateList(states, colors);
        }

        public ColorStateList getText1ColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(text1Color)
            };
            return new ColorStateList(states, colors);
        }

        public ColorStateList getText2ColorList() {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled }
            };

            int[] colors = new int[] {
                    Color.parseColor(text2Color)
            };
            return new ColorStateList(states, colors);
        }
    }

    /**
     * Wraps the app bar views; setToolbar must run first, because every other method reads the
     * views it stores.
     */
    public class Toolbar {
        private androidx.appcompat.widget.Toolbar toolbar;
        private TextView title;
        private ActionMenuItemView profileButton;

        /**
         * Looks up the title and profile button inside the given toolbar, then hides the bar until
         * showToolbar or show is called.
         */
        public void setToolbar(androidx.appcompat.widget.Toolbar toolbar) {
            this.toolbar = toolbar;

            title = toolbar.findViewById(R.id.toolbar_title);
            profileButton = this.toolbar.findViewById(R.id.toolbar_user_button);

            this.toolbar.setVisibility(View.GONE);
        }

        public androidx.appcompat.widget.Toolbar getToolbar() {
            return toolbar;
        }

        public void setTitle(String text) {
            title.setText(text);
            // Reads text2Color from the enclosing manager on every call, so a colour change
            // applies at the next setTitle.
            title.setTextColor(Color.parseColor(colors.text2Color));
        }

        public TextView getTitle() {
            return title;
        }

        /**
         * Despite its name this getter has side effects: it shows the button and tints compound
         * drawable 0 (the left one) with text2Color using SRC_ATOP. The button must have that
         * drawable, or the call fails with a NullPointerException.
         */
        public ActionMenuItemView getProfileButton() {
            profileButton.setVisibility(View.VISIBLE);
            profileButton.getCompoundDrawables()[0].setColorFilter(new PorterDuffColorFilter(Color.parseColor(colors.text2Color), PorterDuff.Mode.SRC_ATOP));

            return profileButton;
        }

        public void clearToolbarButtons() {
            profileButton.setVisibility(View.GONE);
            toolbar.setNavigationIcon(null);
        }

        public void hideToolbar() {
            toolbar.setVisibility(View.GONE);
        }

        public void showToolbar() {
            toolbar.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the bar, removes the profile button and navigation icon, then sets the title, so
         * each screen starts from an empty bar and adds its own buttons to the widget returned.
         */
        public androidx.appcompat.widget.Toolbar show(String newTitle) {
            showToolbar();

            clearToolbarButtons();

            setTitle(newTitle);

            return getToolbar();
        }
    }

    /**
     * Finds a full street-type name and returns its code, capitalised and with a dot. "Avenida"
     * becomes "avenida", matches the value of "av" and gives "Av.". An unmatched name comes back
     * unchanged, and any exception, for example from a null address, gives "".
     */
    public String getShortAddress(String address)
    {

        for(Map.Entry<String, String> stringStringEntry : _viaTypes.entrySet()) {
            try {
                // Lower-casing first lets the accent replacements cover upper-case vowels too, so
                // "Estación" matches "estacion". If two codes shared a full name, HashMap order
                // would decide which one is returned.
                if (stringStringEntry.getValue().toString().equalsIgnoreCase(
                        address.toLowerCase().
                                replace("á", "a").
                                replace("é", "e").
                                replace("í", "i").
                                replace("ó", "o").
                                replace("ú", "u").
                                replace("ü", "u")))
                {
                    System.out.println("test3");
                    return stringStringEntry.getKey().toString().substring(0, 1).toUpperCase() + stringStringEntry.getKey().toString().substring(1) + ".";
                }
            } catch(Exception e){
                return "";
            }
        }

        return address;
    }

    /**
     * The reverse of getShortAddress: it matches the code against the keys and returns the full
     * name with only its first letter upper-cased. "AV" gives "Avenida", and "ip" gives "Punto de
     * interes".
     */
    public String getLongAddress(String address)
    {
        for(Map.Entry<String, String> stringStringEntry : _viaTypes.entrySet()) {
            try {
                if (stringStringEntry.getKey().toString().equalsIgnoreCase(
                        address.toLowerCase().
                                replace("á", "a").
                                replace("é", "e").
                                replace("í", "i").
                                replace("ó", "o").
                                replace("ú", "u").
                                replace("ü", "u"))) {
                            return stringStringEntry.getValue().toString().substring(0, 1).toUpperCase() + stringStringEntry.getValue().toString().substring(1);
                }
            } catch (Exception e) {
                return "";
            }
        }
        return address;
    }

    /**
     * Animates the height of the view by updating its layout parameters.
     */
    public void slideView(


                          View view,
                          int currentHeight,
                          int newHeight) {

        // Animates from currentHeight to newHeight over 250 ms.
        ValueAnimator slideAnimator = ValueAnimator
            .ofInt(currentHeight, newHeight)
            .setDuration(250);

        /* We use an update listener which listens to each tick
         * and manually updates the height of the view.  */

        slideAnimator.addUpdateListener(animation -> {
            // The view must already have layout params; each tick writes the height into them and
            // asks for a new layout.
            Integer value = (Integer) animation.getAnimatedValue();
            view.getLayoutParams().height = value.intValue();
            view.requestLayout();
        });

        /* We use an animationSet to play the animation  */

        AnimatorSet animationSet = new AnimatorSet();
        // The interpolator set on the AnimatorSet is applied to the child animator, so the height
        // eases in and out.
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();
    }

    /**
     * Colours always come from the shared getManager() instance, not necessarily from this object.
     * With a null activity the window bars are skipped but the payment screen is still configured.
     */
    public void loadColors(Activity activity, Resources resources){
        if(activity!=null) {
            activity.getWindow().setNavigationBarColor(Color.WHITE);
            activity.getWindow().setStatusBarColor(Color.parseColor(getManager().colors.mainColor));
        }
        UIDirectPaymentConfig configUIdp = new UIDirectPaymentConfig();
        UIDirectPaymentConfig.setTopBarColor(getManager().colors.mainColor);
        UIDirectPaymentConfig.setProgressBarColor(getManager().colors.mainColor);
        UIDirectPaymentConfig.setCardHeadTextBackgroundColor(getManager().colors.mainColor);
        UIDirectPaymentConfig.setBtnBackgroundColor(getManager().colors.mainColor);

        // The credit card drawable becomes the logo shown by the payment library.
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.credit_card);

        // Background del botón
        UIDirectPaymentConfig.setBtnBackgroundColor(getManager().colors.mainColor);
        UIDirectPaymentConfig.setLogo(icon);

        // Color del texto del botón
        UIDirectPaymentConfig.setBtnTextColor(getManager().colors.text2Color);

        // Hands the config object to TPVVConfiguration last, after all colours and the logo have
        // been set.
        TPVVConfiguration.setUiDirectPaymentConfig(configUIdp);
    }

    /**
     * setToolbar must have run first. The title gets aux1Color here, but the next setTitle changes
     * it back to text2Color. getProfileButton also shows the button before its tint list is set.
     */
    public void refreshToolbarColors() {
        getManager().toolbar.getToolbar().setBackgroundColor(Color.parseColor(getManager().colors.mainColor));
        getManager().toolbar.getTitle().setTextColor(Color.parseColor(getManager().colors.aux1Color));
        getManager().toolbar.getProfileButton().setCompoundDrawableTintList(getManager().colors.getAux1ColorList());
    }

    /**
     * Compares now with the first programmed service's start minus deltaTimeProgrammed minutes.
     * With a start of "2024-05-01T10:30:00" and delta "15" the limit is 10:15, so at 10:20 it
     * returns true. Only the list's first entry counts, so its order matters.
     */
    public boolean checkCloserProgrammed()
    {
            try {
                Calendar currentDate = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Calendar programmedDate = Calendar.getInstance();
                // The date is read in the device's default time zone.
                programmedDate.setTime(dateFormat.parse(getManager().user.programmedServices.get(0).startDateTime));
                // The default delta "" fails to parse, so until Central sets it the catch below
                // runs and false is returned. An empty list or a bad date also ends there.
                programmedDate.add(Calendar.MINUTE, -Integer.parseInt(getManager().central.deltaTimeProgrammed));

                return currentDate.after(programmedDate);
            }
            catch(Exception e)
            {
                System.out.println("error al comprobar servicio programado");
            }


        return false;
    }

    /**
     * Reads a static int field by name through reflection, for example a resource id from an R
     * inner class. Returns 0 when the field is missing or not readable as an int.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            // The object argument is ignored for static fields, so passing the Field itself still
            // works.
            return idField.getInt(idField);
        } catch (Exception e) {
            return 0;
        }
    }

}
