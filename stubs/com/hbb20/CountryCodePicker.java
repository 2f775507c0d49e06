/*
 * Stand-in for CountryCodePicker of the "ccp" library (com.hbb20). Why: the only versions served
 * are built on AndroidX, which cannot sit beside the support library (android.support.*) this app
 * is written for. A plain Spinner of country calling codes; the list comes from libphonenumber
 * (PhoneNumberUtil.getSupportedRegions / getCountryCodeForRegion), sorted by country name.
 * Default selection: the SIM's country if known, else the country of the device locale, else the
 * first entry of the list.
 */
package com.hbb20;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Drop-down list of countries with their calling codes, e.g. "India (+91)".
 */
public class CountryCodePicker extends AppCompatSpinner {

    private final List<Country> countries = new ArrayList<>();

    public CountryCodePicker(Context context) {
        super(context);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Calling code of the selected country, digits only (e.g. "91").
     */
    public String getSelectedCountryCode() {
        return String.valueOf(((Country) getSelectedItem()).callingCode);
    }

    /**
     * Calling code of the selected country with a leading plus (e.g. "+91").
     */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + getSelectedCountryCode();
    }

    private void init(Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneUtil.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry();
            countries.add(new Country(region, name, phoneUtil.getCountryCodeForRegion(region)));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.name, b.name);
            }
        });

        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setSelection(defaultPosition(context));
    }

    /**
     * Position of the SIM's country, else of the locale's country, else 0.
     */
    private int defaultPosition(Context context) {
        String simCountry = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            simCountry = telephonyManager.getSimCountryIso();
        }
        int position = positionOf(simCountry);
        if (position < 0) {
            position = positionOf(Locale.getDefault().getCountry());
        }
        return position < 0 ? 0 : position;
    }

    private int positionOf(String region) {
        if (TextUtils.isEmpty(region)) {
            return -1;
        }
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).region.equalsIgnoreCase(region)) {
                return i;
            }
        }
        return -1;
    }

    private static final class Country {
        final String region;
        final String name;
        final int callingCode;

        Country(String region, String name, int callingCode) {
            this.region = region;
            this.name = name;
            this.callingCode = callingCode;
        }

        @Override
        public String toString() {
            return name + " (+" + callingCode + ")";
        }
    }
}
