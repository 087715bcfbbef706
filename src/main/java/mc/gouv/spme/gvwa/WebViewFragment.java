package mc.gouv.spme.gvwa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;
import mc.caisses_sociales.android.util.Crashlytics;

/**
 * Hosts a service page in a WebView. It reconnects after server session expiry, handles role
 * switching, relays beforeunload to the page, and hands downloads to DownloadManager.
 */
public class WebViewFragment extends Fragment
{
    // message envoyé en console par le code javascript capturant l’évenement "beforeunload"
    private static final String ON_BEFORE_UNLOAD_CONSOLE_MESSAGE = "CSM_ON_BEFORE_UNLOAD_CONSOLE_MESSAGE";

    /**
     * Must be set before onCreateView, whose first task passes it to connectWithApp, and before
     * any session-timeout reconnect.
     */
    private Map<String, String> appParams = null;
    /**
     * Set when the page's wrapped onbeforeunload fires. Cleared once the saved handler has been
     * triggered or the navigation leaves to an external app.
     */
    private boolean unloadRequested = false;
    /**
     * Start of the current inactivity window, compared against the server session timeout on every
     * WebView request.
     */
    private long lastInteractionTimestamp;

    // multirole display
    private Spinner roleSelectionSpinner;
    private View multiRoleHeader;
    private WebView webView;
    private String downloadUrl;
    private String downloadUserAgent;
    private String downloadContentDisposition;
    private String downloadMimetype;
    private long downloadedFileID;


    void setAppParams(Map<String, String> appParams)
    {
        this.appParams = appParams;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ((MainActivity) getActivity()).addViewToInset(view);

        // get references to UI elements
        multiRoleHeader = view.findViewById(R.id.connected_as);
        multiRoleHeader.setVisibility(View.GONE);
        roleSelectionSpinner = view.findViewById(R.id.select_role);

        webView = view.findViewById(R.id.web_view);

        // configure WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);

        // The stock user agent is kept and the suffix is appended, so the server still sees the
        // normal WebView agent.
        settings.setUserAgentString(settings.getUserAgentString() + " CSM");

        // gestion du téléchargement des fichiers
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The download details are kept in fields so requestFileDownload can still use them
            // after the asynchronous permission callback.
            downloadUrl = url;
            downloadUserAgent = userAgent;
            downloadContentDisposition = contentDisposition;
            downloadMimetype = mimetype;
            // WRITE_EXTERNAL_STORAGE is requested at runtime only from API 23 on. Below that, the
            // install-time grant is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                else
                {
                    requestFileDownload();
                }
            }
            else
            {
                requestFileDownload();
            }
        });

        // définition de la logique à exécuter pour charger la webview du téléservice
        Function loadWebView = () ->
        {
            refreshMultiroleDisplay();
            // charger, dans la WebView, l’URL du service
            String serviceUrl = TeleservicesManager.getOnlineServicesLauncherUrl();
            MainActivity mainActivity = (MainActivity) getActivity();
            // s’assurer que la vue est toujours attachée au Activity
            if (mainActivity == null)
            {
                // The view is detached, so nothing is loaded. When this runs as the UI step of
                // InternetAccessTask, the return value is ignored.
                return false;
            }
            // prévenir le MainActivity qu’on change d’application
            mainActivity.onWebApplicationChange();
            // copier les cookies du CookieManager commun vers le CookieManager propre au Webview
            CookieManager internalCookieManager = (CookieManager) CookieHandler.getDefault();
            List<HttpCookie> cookies = internalCookieManager.getCookieStore().getCookies();
            for (HttpCookie httpCookie : cookies)
            {
                android.webkit.CookieManager.getInstance().setCookie(serviceUrl, httpCookie.toString());
            }
            Crashlytics.log(Log.DEBUG, "DEBUG", "loadWebView Url=" + serviceUrl);
            webView.loadUrl(serviceUrl);
            return true;
        };

        // s’abonner à l’évenement de changement de role
        roleSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against selection events fired before refreshMultiroleDisplay has set an
                // adapter.
                if (roleSelectionSpinner.getAdapter() == null)
                {
                    // le sélecteur n’est pas encore initialisé
                    return;
                }
                MainViewModel.RolePersonneC selectedRole = (MainViewModel.RolePersonneC) roleSelectionSpinner.getAdapter().getItem(position);
                if (selectedRole == null)
                {
                    return;
                }
                // changer le rôle avec le backend
                new InternetAccessTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        () -> TeleservicesManager.changeRoleConnect(selectedRole),
                        loadWebView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // noop
            }
        });

        lastInteractionTimestamp = System.currentTimeMillis();
        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                // vérifier qu’il n’y a pas eu d’interaction de l’utilisateur avec la WebView
                // depuis plus longtemps que la durée de session du serveur
                if (System.currentTimeMillis() > lastInteractionTimestamp + BackendConnectionManager.csmServerSessionTimeout)
                {
                    // reconnecter le TeleservicesManager avec l’application consultée
                    // puis recharger l’application dans la webview
                    new Handler(view.getContext().getMainLooper()).post(() ->
                            Toast.makeText(view.getContext(), MainApplication.getLabel("sessionTimeout"), Toast.LENGTH_LONG).show());
                    TeleservicesManager.connectWithApp(appParams);
                    // Posted after connectWithApp has returned, so the reload sees the new
                    // connection.
                    new Handler(view.getContext().getMainLooper()).post(loadWebView::execute);
                }
                // Every resource request counts as an interaction. Resetting the timestamp after a
                // reconnect keeps the remaining requests of the same page from triggering another
                // reconnect.
                lastInteractionTimestamp = System.currentTimeMillis();
                // Null lets the WebView fetch the resource itself.
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Pre-API 24 overload. Both overloads delegate to the same Uri-based decision.
                Uri uri = Uri.parse(url);
                return shouldOverrideUrlLoading(uri);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                return shouldOverrideUrlLoading(uri);
            }

            /**
             * Appelée lorsque la webview s’apprête à charger une URL.
             * C’est ici qu’on détermine si l’URL désigne une ressource à rediriger vers une application externe ou
             * si elle désigne une ressource accessible à partir de la même WebView.
             *
             * @param uri L’URL demandée par la WebView
             * @return True pour empêcher la WebView de charger l’URL, false pour laisser la charger
             */
            private boolean shouldOverrideUrlLoading(Uri uri)
            {
                // gestion des liens mailto :
                if ("mailto".equals(uri.getScheme()))
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    startOutsideActivity(intent);
                    // The WebView keeps its current page, so a pending unload request is cleared
                    // without running the saved handler.
                    unloadRequested = false;
                    return true;
                }
                String url = uri.toString();
                // si l’URL ne désigne pas un téléservice
                if (TeleservicesManager.isNotOnlineServiceUrl(url))
                {
                    // chercher une application externe capable de gérer cette URL
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startOutsideActivity(intent);
                    // Same as for mailto: the page is not left, so the pending unload request is
                    // dropped.
                    unloadRequested = false;
                    return true;
                }
                else if (TeleservicesManager.isPortalUrl(url))
                {
                    // changer l’application dans la webview
                    new InternetAccessTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            () -> TeleservicesManager.changePortalApplication(url),
                            loadWebView);
                    // Portal URLs are never loaded directly. The application switch runs as a
                    // background task followed by loadWebView, and any pending unload handler runs
                    // first.
                    if (unloadRequested)
                    {
                        unloadRequested = fireOnBeforeUnload();
                    }
                    return true;
                }
                // si un interpréteur a réclamé la suppression de la webview avant cette demande de chargement,
                if (unloadRequested)
                {
                    // demander à la webview d’exécuter l’interpréteur en premier
                    unloadRequested = fireOnBeforeUnload();
                }
                // laisser la WebView charger une ressource de ce site
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // intercepter l’évenement "beforeunload" en conservant l’ancien handler
                String javascript = "var csm_old_onbeforeunload_handler=window.onbeforeunload;";
                javascript += "window.onbeforeunload=function(){";
                // émettre un message de console indiquant que le code d’interpretation a été exécuté
                javascript += "console.log('" + ON_BEFORE_UNLOAD_CONSOLE_MESSAGE + "');";
                javascript += "};";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // evaluateJavascript exists from API 19. Older versions run the script through
                    // a javascript: URL.
                    view.evaluateJavascript(javascript, null);
                }
                else
                {
                    view.loadUrl("javascript:" + javascript);
                }
            }
        };
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebChromeClient()
                                   {
                                       /**
                                        * Réagir lorsque notre code messageur de "beforeunload" s’exécute,
                                        * afin d’indiquer qu’un ".onbeforeunload()" peut avoir été spécifié
                                        */
                                       @Override
                                       public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                                       {
                                           // The marker is how the Java side learns that the page
                                           // asked to run its unload handler. Returning false
                                           // keeps default console handling.
                                           if (ON_BEFORE_UNLOAD_CONSOLE_MESSAGE.equals(consoleMessage.message()))
                                           {
                                               unloadRequested = true;
                                           }
                                           return false;
                                       }

                                       @Override
                                       public boolean onJsAlert(WebView view, String url, String message, JsResult result)
                                       {
                                           Crashlytics.log(Log.DEBUG, "WEBVIEW", "alert : " + message);
                                           return false;
                                       }

                                       @Override
                                       public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
                                       {
                                           Crashlytics.log(Log.DEBUG, "WEBVIEW", "prompt : " + message);
                                           return false;
                                       }

                                       @Override
                                       public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
                                       {
                                           Crashlytics.log(Log.DEBUG, "WEBVIEW", "confirm : " + message);
                                           return false;
                                       }
                                   }
        );

        // connecter le TeleservicesManager avec l’utilisateur qui consulte et
        // idSource et idCasUsage de l’application qu’il souhaite consulter
        // puis charger l’application dans la webview
        new InternetAccessTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                () -> TeleservicesManager.connectWithApp(appParams),
                loadWebView);
        return view;
    }

    private void refreshMultiroleDisplay()
    {
        // With zero or one role the header is hidden, and the spinner keeps whatever adapter it
        // already had.
        if (BackendConnectionManager.getRoleList().size() > 1)
        {
            multiRoleHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            multiRoleHeader.setVisibility(View.GONE);
            return;
        }
        List<MainViewModel.RolePersonneC> roles = TeleservicesManager.getRoleListForSelectedApplication();
        Context context = getContext();
        if (context == null)
        {
            return;
        }
        ArrayAdapter<MainViewModel.RolePersonneC> roleArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, roles);
        roleSelectionSpinner.setAdapter(roleArrayAdapter);
        // Stays -1 when there is no selected role or no role matches. When several roles match,
        // the last one wins.
        int selectedItemPosition = -1;
        if (BackendConnectionManager.getSelectedRole() != null)
        {
            for (int i = 0; i < roles.size(); i++)
            {
                if (roles.get(i).idActeurSocial == BackendConnectionManager.getSelectedRole().idActeurSocial)
                {
                    selectedItemPosition = i;
                }
            }
        }
        roleSelectionSpinner.setSelection(selectedItemPosition);
        roleSelectionSpinner.setEnabled(roles.size() > 1);
    }

    /**
     * Hands a link of the page to an outside app. With no app to take it, the page stays as it is.
     */
    private void startOutsideActivity(Intent intent)
    {
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Déclencher l’interparétation de l’evenement ".onbeforeunload()" dans javascript
     *
     * @return la valeur de "unloadRequested" à utiliser telle quelle dans l’appelant. C˙est un code de
     * convenance pour utilisation sous la forme :
     * unloadRequested = fireOnBeforeUnload();
     */
    private boolean fireOnBeforeUnload()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.evaluateJavascript("csm_old_onbeforeunload_handler();", null);
        }
        else
        {
            webView.loadUrl("javascript:csm_old_onbeforeunload_handler();");
        }
        // remmarque: évaluer unloadRequested n’aurait pas de sens ici puisque webView.evaluateJavascript() et webView.loadUrl() sont deux appels non bloquants et
        // asynchrones
        return false;
    }

    @Override
    public void onDestroyView()
    {
        // dire à la WebView que l’utilisateur quitte cette application dans la WebView (pour supporter les actions dans le “.onbeforeunload”)
        fireOnBeforeUnload();
        super.onDestroyView();
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // lancer le téléchargement si l’utilisateur a accordé l’autorisation d’enregistrer le fichier
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            requestFileDownload();
        }
    }

    /**
     * Démarrer un téléchargement du fichier
     */
    private void requestFileDownload()
    {
        // sauver le fichier dans le répertoire Downloads
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setMimeType(downloadMimetype);
        String cookies = android.webkit.CookieManager.getInstance().getCookie(downloadUrl);
        String fileName = URLUtil.guessFileName(downloadUrl, downloadContentDisposition, downloadMimetype);
        // DownloadManager makes its own HTTP request, so the WebView's cookies and user agent are
        // copied to keep the same server session.
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", downloadUserAgent);
        request.setDescription(MainApplication.getLabel("downloading"));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The guessed file name is used both as the notification title and as the file name in
        // Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = ContextCompat.getSystemService(getActivity(), DownloadManager.class);
        if (dm == null)
        {
            return;
        }
        downloadedFileID = dm.enqueue(request);
        final long fileID = downloadedFileID;
        final String mimetype = downloadMimetype;
        getActivity().registerReceiver(
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // The receiver waits for its own download, then unregisters from the
                        // activity, which may no longer show this fragment, and opens that file.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != fileID)
                        {
                            return;
                        }
                        context.unregisterReceiver(this);
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType(dm.getUriForDownloadedFile(fileID), mimetype);
                        // The read grant lets the viewer app open the DownloadManager content URI.
                        // NEW_TASK is set because the intent is sent from a broadcast callback.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try
                        {
                            context.startActivity(intent2);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            View title = View.inflate(context, R.layout.dialog_title, null);
                            ((TextView) title.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("openPDF"));
                            new AlertDialog.Builder(context, R.style.DialogTheme)
                                    .setCustomTitle(title)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(MainApplication.getLabel("noPDFapp"))
                                    .setPositiveButton(android.R.string.ok, (d, w) ->
                                    {
                                    })
                                    .create().show();
                        }
                    }
                },
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // afficher un message à propos du téléchargement en cour
        Toast.makeText(getActivity(), MainApplication.getLabel("downloading"), Toast.LENGTH_LONG).show();
    }

    /**
     * A no-argument step reporting success. It is used for both the background and the main-thread
     * stages of InternetAccessTask.
     */
    private interface Function
    {
        boolean execute();
    }

    /**
     * Runs a network step off the main thread, then a UI step only if that network step returned
     * true. Every caller uses SERIAL_EXECUTOR, so connect, role change and app change tasks run
     * one after another in submission order.
     */
    private static class InternetAccessTask extends AsyncTask<Function, Void, Boolean>
    {
        private Function mainThreadCallback;

        @Override
        protected Boolean doInBackground(Function... callbacks)
        {
            // Callers must pass exactly two Function values: the first runs here on the background
            // thread, the second on the main thread in onPostExecute. With fewer than two, this
            // line throws ArrayIndexOutOfBoundsException.
            mainThreadCallback = callbacks[1];
            return callbacks[0].execute();
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // A failed background step or a false result skips the UI step. The value is never
            // null here because execute() returns a primitive boolean.
            if (success && mainThreadCallback != null)
            {
                mainThreadCallback.execute();
            }
        }
    }

}
