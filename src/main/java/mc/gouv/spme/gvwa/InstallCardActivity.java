/*
 * Collects identification credentials to install cards and forwards them to
 * CardManager.installCardsProcess with an InstallCardAndroidUI wrapper, through which CardManager
 * drives this screen. The screen first offers a code and password form; after
 * showIdentificationDialog it shows a matricule, birth date and password form instead, and the
 * field that is visible decides which one is submitted. Dialogs opened through the wrapper store
 * their callbacks in this activity, and installCards or ident later run them. The birth date field
 * is reformatted while the user types.
 */
package mc.gouv.spme.gvwa;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.List;

import mc.caisses_sociales.android.util.AbstractAndroidUI;
import mc.caisses_sociales.framework.util.Consumer;

public class InstallCardActivity extends AppCompatActivity {
    private EditText code;
    private EditText password1;
    private EditText matricule;
    private EditText naissance;
    private EditText password2;
    private View progress;
    private TextView message;
    /**
     * Set and read by CardManager through the wrapper's setCardList and getCardList.
     */
    private List<Card> cardList;
    /**
     * Stored by showCardChoice and run by installCards; null until a card choice dialog has been
     * shown.
     */
    private Runnable installCardsCallback;
    /**
     * Stored by showMultiLFDialog; ident expects it to be set first.
     */
    private Consumer<Integer> identCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_card);
        setTitle(MainApplication.getLabel("identTitle"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ((TextView) findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("identSubtitle1"));

        code = findViewById(R.id.code);
        password1 = findViewById(R.id.password1);

        matricule = findViewById(R.id.matricule);
        naissance = findViewById(R.id.naissance);

        // Formats the birth date as dd/mm/yyyy while typing
        naissance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.length() == 0)
                    return;
                // Typing a third digit in a part moves it behind a new slash, for example 120
                // becomes 12/0 and 12/034 becomes 12/03/4; the edit fires this listener again on
                // the new text.
                if (s.toString().matches("\\d{3}") || s.toString().matches("\\d+/\\d{3}"))
                    s.insert(s.length() - 1, "/");

                // A two-digit year gets a century prefix: 85 becomes 1985 and 05 becomes 2005,
                // while 19 and 20 are left as the start of a four-digit year.
                if (s.toString().matches("\\d+/\\d+/\\d{2}")) {
                    int slash = s.toString().lastIndexOf('/');
                    int year = Integer.parseInt(s.toString().substring(slash + 1));
                    if (year !=19 && year !=20)
                        s.insert(s.length() - 2, year < 30 ? "20" : "19");
                }
                // A fifth year digit is cut off, so 12/03/19851 becomes 12/03/1985.
                if (s.toString().matches("\\d+/\\d+/\\d{5}")) {
                    s.replace(s.toString().lastIndexOf('/') + 5, s.length(), "");
                }
            }
        });

        // The Done key on the first password hides the keyboard and submits the same way as the
        // button; it returns true so the key is consumed.
        password1.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = ContextCompat.getSystemService(this, InputMethodManager.class);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                installCardsProcess();
                return true;
            }
            return false;
        });

        password2 = findViewById(R.id.password2);
        message = findViewById(R.id.error_message);
        progress = findViewById(R.id.progress);
        Button button = findViewById(R.id.login);
        button.setOnClickListener(view -> {
            InputMethodManager imm = ContextCompat.getSystemService(this, InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            installCardsProcess();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default back animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public List<Card> getCardList() {
        return cardList;
    }

    private void installCardsProcess() {
        // The code field stops being shown once showIdentificationDialog hides its layout, so
        // later submissions send the matricule, birth date and second password.
        if (code.isShown()) {
            CardManager.installCardsProcess(new InstallCardAndroidUI(this),
                    code.getText().toString(),
                    password1.getText().toString());
        } else {
            CardManager.installCardsProcess(new InstallCardAndroidUI(this),
                    matricule.getText().toString(),
                    naissance.getText().toString(),
                    password2.getText().toString());
        }
    }

    public void installCards() {
        // Does nothing if no card choice dialog has been shown yet.
        if (installCardsCallback != null)
            installCardsCallback.run();
    }

    public void ident(int index) {
        // Passes on the index chosen in the dialog opened by showMultiLFDialog.
        identCallback.accept(index);
    }

    /**
     * Implements InstallCardScreen by writing straight into the activity's private views and
     * fields, which the nested class can access.
     */
    static class InstallCardAndroidUI extends AbstractAndroidUI<InstallCardActivity, InstallCardScreen> implements InstallCardScreen {
        InstallCardAndroidUI(InstallCardActivity activity) {
            super(activity);
        }

        @Override
        protected InstallCardAndroidUI createInstance(InstallCardActivity context) {
            return new InstallCardAndroidUI(context);
        }

        @Override
        public void showProgress() {
            activity.progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideProgress() {
            activity.progress.setVisibility(View.GONE);
        }

        @Override
        public void setMessage(String message) {
            // Null clears and hides the message; any other value is shown.
            if (message == null) {
                activity.message.setText("");
                activity.message.setVisibility(View.GONE);
            } else {
                activity.message.setText(message);
                activity.message.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setCardList(List<Card> cardList) {
            activity.cardList = cardList;
        }

        @Override
        public List<Card> getCardList() {
            return activity.cardList;
        }

        @Override
        public void showCardChoice(boolean canStandard, boolean canBlind, Runnable callback) {
            // The callback is stored before the dialog appears so that installCards can run it
            // once a choice is made.
            activity.installCardsCallback = callback;
            CardChoiceDialog cd = CardChoiceDialog.newInstance(canStandard, canBlind);
            cd.show(activity.getSupportFragmentManager(), "cardChoice");
        }


        @Override
        public void showMultiLFDialog(Consumer<Integer> identCallback) {
            // Stored so that ident can pass the selected index to it.
            activity.identCallback = identCallback;
            MultiLFDialog identSubtitleDialog = new MultiLFDialog();
            identSubtitleDialog.show(activity.getSupportFragmentManager(), "identSubtitle");
        }

        @Override
        public void showIdentificationDialog() {
            // Clears and hides the code form so that isShown routes the next submission to the
            // matricule form without stale values.
            activity.code.setText(null);
            activity.findViewById(R.id.codeLayout).setVisibility(View.GONE);
            activity.password1.setText(null);
            activity.findViewById(R.id.password1Layout).setVisibility(View.GONE);

            activity.findViewById(R.id.matricule1Layout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.nassanceLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.password2Layout).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("identSubtitle2"));
        }
    }
}
