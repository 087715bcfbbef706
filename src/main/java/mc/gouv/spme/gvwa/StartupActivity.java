package mc.gouv.spme.gvwa;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import mc.caisses_sociales.framework.util.Logger;

/**
 * Classe représentant l'activité de démarrage. Cette activité lance l'activité principale
 * de l'application.
 */
public class StartupActivity extends AppCompatActivity {
    Logger l = new ALog("StartupTask");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.running) {
            start();
        } else {
            MainApplication.resetLocale();
            setContentView(R.layout.activity_startup);
            new StartupTask(this).execute();
        }
    }

    /**
     * Lance l'activité principal.
     */
    private void start() {
        finish();
        Intent intent = new Intent(StartupActivity.this, MainActivity.class);
        intent.fillIn(getIntent(), Intent.FILL_IN_ACTION|Intent.FILL_IN_DATA|Intent.FILL_IN_CATEGORIES);
        l.v(intent.getExtras() == null ? "null" : intent.getExtras().toString());
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Classe représentant la tache de l'activité de démarrage.
     */
    private static class StartupTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<StartupActivity> wrActivity;

        /**
         * Constructeur de la tache de démarrage.
         * @param activity Activité créatrice.
         */
        private StartupTask(StartupActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        /**
         * Pause de 1 seconde de l'activité.
         * @param params Paramètres de la tache.
         * @return null
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Lance l'activité principale de l'application.
         * @param aVoid null
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            StartupActivity activity = wrActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.start();
            }
        }
    }
}
