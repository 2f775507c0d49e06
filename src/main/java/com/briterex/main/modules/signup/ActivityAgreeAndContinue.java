/*
 * On creation, decides whether to leave for another screen or show the terms prompt. A stored
 * non-empty JID sends the user to the main screen. An "app_state" of "2" or "3" resumes
 * registration or number verification. Otherwise the screen wires the agree button and builds a
 * sentence whose second part is coloured and opens the terms screen when tapped. Every screen
 * switch reads its data from SessionManager preferences, which this activity only reads.
 */
package com.briterex.main.modules.signup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.views.TypefacedTextView;

// Entry screen asking the user to agree to the terms before registering.
public class ActivityAgreeAndContinue extends AppCompatActivity implements View.OnClickListener {
    private TypefacedTextView tvAgree, tvText;
    private RelativeLayout fragment, rlTosContent;

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_and_continue);
        getSupportActionBar().hide();
        initView();
    }

    private void initView() {
        sessionManager = SessionManager.getSessionManager(this);

        // An empty string is treated like a missing value below, so only a non-empty JID skips
        // sign-up.
        String myJid = sessionManager.getPreference("sp_my_jid");

        // Already registered: go straight to the main screen.
        if (myJid != null && !myJid.isEmpty()) {
            Intent i = new Intent(this, ActivityMainScreen.class);
            startActivity(i);
            finish();
            // Returning here skips checkCurrentActivity and all view binding, so the layout fields
            // stay null on this path.
            return;
        }

        // Runs before the views are bound; even when it starts another screen and calls finish,
        // this method still goes on to bind views and build the terms text.
        checkCurrentActivity();

        tvAgree = (TypefacedTextView) findViewById(R.id.tvAgreeAndContinue);
        tvText = (TypefacedTextView) findViewById(R.id.tvAgree1);
        fragment = (RelativeLayout) findViewById(R.id.fragments);
        rlTosContent = (RelativeLayout) findViewById(R.id.rlTosContent);

        tvAgree.setOnClickListener(this);

        setTermsSpanText();
    }

    // Resumes an unfinished sign-up at the step stored in "app_state".
    void checkCurrentActivity() {

        String appState = sessionManager.getPreference("app_state");

        // With no stored state the user stays on this screen to agree and register.
        if (appState == null) return;

        // Any value other than "2" or "3" matches no case, so this screen stays open.
        switch (appState) {
            case "2": {
                startActivity(new Intent(this, ActivityNewRegistration.class));
                finish();
                break;
            }
            case "3": {
                launchVerification();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Registration opens without finishing this activity, so back navigation returns here.
        if (view.getId() == R.id.tvAgreeAndContinue) {
            startActivity(new Intent(this, ActivityNewRegistration.class));
        }
    }

    private void setTermsSpanText() {
        SpannableString ss = new SpannableString(getString(R.string.agree_and_continue_text));


        // This anonymous subclass overrides updateDrawState without calling super, so no link
        // colour or underline from ClickableSpan or OrangeClickableSpan is applied; it only sets a
        // transparent background, and the visible colour comes from the ForegroundColorSpan below.
        OrangeClickableSpan orangeClickableSpan = new OrangeClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.bgColor = Color.parseColor("#00000000");
            }

            @Override
            public void onClick(View view) {

                Intent myIntent = new Intent(ActivityAgreeAndContinue.this, ActivityTermAndConditions.class);

                startActivity(myIntent);
            }
        };

        // Offsets are fixed positions in the string resource: 0 to 49 grey, 50 to 91 orange and
        // clickable, ends exclusive, so index 49 gets no colour span; the text must be at least 91
        // characters or setSpan throws.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 49, 0);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff570a")), 50, 91, 0);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the clickable range from growing if text is inserted at
        // its edges.
        ss.setSpan(orangeClickableSpan, 50, 91, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvText.setText(ss);
        // LinkMovementMethod routes taps on the TextView to the span's onClick; without it the
        // terms link would not react.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Base span whose draw state turns off the underline; its own onClick does nothing, so a
     * subclass must supply the click action.
     */
    public class OrangeClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {//override updateDrawState
            ds.setUnderlineText(false); // set to false to remove underline
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the temporary country and contact saved in preferences under the keys "county_code"
     * and "contact", then finishes so back does not return here.
     */
    private void launchVerification() {
        Bundle bundle = new Bundle();
        bundle.putString("county_code", sessionManager.getPreference("temp_country"));
        bundle.putString("contact", sessionManager.getPreference("temp_contact"));

        Intent intent = new Intent(this, ActivityMobileNumberVerification.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * True shows rlTosContent and hides the fragment container, false does the reverse, so exactly
     * one is visible; both layouts must already be bound by initView.
     */
    public void toggleLayoutCotent(boolean flag) {
        if (flag) {
            rlTosContent.setVisibility(View.VISIBLE);
            fragment.setVisibility(View.GONE);
        } else {
            rlTosContent.setVisibility(View.GONE);
            fragment.setVisibility(View.VISIBLE);
        }
    }
}
