/*
 * Shows the cached notifications in a paged list and lets the user select several of them to
 * delete or mark them read or unread through a contextual action bar. All list data and selection
 * state live in the static NotificationsManager; the adapter reads it on every bind, and
 * onNotificationChange is how outside code asks the screen to redraw. Tapping a row toggles its
 * selection, and the action bar is opened when the first row is selected and closed when the last
 * is cleared. Each command is queued on AsyncTask's serial executor, and the action bar is closed
 * only after the command has run.
 */
package mc.gouv.spme.gvwa;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import mc.caisses_sociales.android.util.BackgroundTask;
import mc.caisses_sociales.framework.util.Consumer;
import mc.caisses_sociales.metierInfoID.Notification;

public class NotificationsListFragment extends Fragment {

    private View notificationsListEmpty;
    private ActionMode notificationsActionMode;
    private NotificationRecyclerAdapter nra;

    public NotificationsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Starts a refresh without a new-notification banner before the view exists; the list
        // redraws later through onNotificationChange.
        new BackgroundTask<>(() -> NotificationsManager.refreshNotifications(false)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        View rootView = inflater.inflate(R.layout.fragment_notifications_list, container, false);
        ((MainActivity)getActivity()).addViewToInset(rootView);
        RecyclerView rv = rootView.findViewById(R.id.notifications_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
        // The first listener toggles the tapped row's selection and then opens or closes action
        // mode depending on whether anything is still selected. The second listener runs when an
        // action button on a row is pressed and closes action mode.
        rv.setAdapter((nra = new NotificationRecyclerAdapter(rv, getActivity(),
                notification -> {
                    if(!NotificationsManager.isSelected(notification)) NotificationsManager.selectNotification(notification);
                    else
                        NotificationsManager.unSelectNotification(notification);
                    if(notificationsActionMode == null && NotificationsManager.isAnyNotificationSelected())
                        enterActionMode();
                    else if(notificationsActionMode != null && !NotificationsManager.isAnyNotificationSelected())
                        exitActionMode();
                },
                () -> exitActionMode())));
        notificationsListEmpty = rootView.findViewById(R.id.notifications_list_empty_view);
        // The empty view is shown only while the manager's list is empty, which includes the state
        // before any list has been loaded.
        notificationsListEmpty.setVisibility(NotificationsManager.getNotifications().isEmpty() ? View.VISIBLE : View.GONE);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu titles from the resource are used as label keys: the raw title becomes the content
        // description and the displayed title is the label looked up for it.
        inflater.inflate(R.menu.notifications_setup_menu, menu);
        for(int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            MenuItemCompat.setContentDescription(mi, mi.getTitle());
            mi.setTitle(MainApplication.getLabel(mi.getTitle().toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.notifications_settings) {
            Intent intent = new Intent();
            // Android 8.0 and later has a public action for the app's notification settings.
            // Android 5.0 to 7.1 accepts the same action string with the package and uid as
            // extras. Older versions fall back to the app details page.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getActivity().getPackageName());
                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            }
            getActivity().startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the manager's data has changed. It rebinds every row and recomputes whether the
     * list is empty.
     */
    void onNotificationChange() {
        if(nra != null) nra.notifyDataSetChanged();
        notificationsListEmpty.setVisibility(NotificationsManager.getNotifications().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the action bar and locks the drawer. Setting selectionModeActive before
     * notifyDataSetChanged makes every rebound row show its checkbox. If action mode is already
     * open, only its menu is invalidated.
     */
    private void enterActionMode() {
        if(notificationsActionMode == null) {
            MainActivity ma = (MainActivity) getActivity();
            ma.animateToggle(true);
            ma.lockDrawer(true);
            notificationsActionMode = ma.startSupportActionMode(notificationsActionModeCallback);
            nra.selectionModeActive = true;
            nra.notifyDataSetChanged();
        }
        else notificationsActionMode.invalidate();
    }

    /**
     * Returns early when no action mode is open, so calls after the field has been cleared do
     * nothing. Clearing the field, the flag and the manager's selection before rebinding hides
     * every checkbox and unchecks it. The activity is checked for null because this can run from a
     * background task's completion callback.
     */
    private void exitActionMode() {
        if(notificationsActionMode == null) return;
        notificationsActionMode.finish();
        notificationsActionMode = null;
        nra.selectionModeActive = false;
        NotificationsManager.unselectAllNotifications();
        nra.notifyDataSetChanged();
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.animateToggle(false);
            ma.lockDrawer(false);
        }
    }

    /**
     * Runs the manager command on the serial executor. Action mode is closed, and the selection
     * cleared with it, only in the completion callback, after the command has finished.
     */
    private void doNotificationAction(Runnable action) {
        new BackgroundTask<>(getActivity(), action, (context, o) -> exitActionMode()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Deletion needs an explicit yes. The no button has an empty handler, so it only dismisses the
     * dialog and keeps the selection.
     */
    private void confirmDeleteCheckedNotifications() {
        View customTitle = View.inflate(getActivity(), R.layout.dialog_title, null);
        ((TextView)customTitle.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("confirmTitle"));
        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setCustomTitle(customTitle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(MainApplication.getLabel("confirmDeleteNotifications"))
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> doNotificationAction(NotificationsManager::deleteSelectedNotifications))
                .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                }).create().show();
    }

    /**
     * The contextual bar's callbacks: it builds the bar's menu, sends the chosen item to a
     * command, and tears down the selection state when the bar is closed by any route.
     */
    private ActionMode.Callback notificationsActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.notifications_context_menu, menu);
            for(int i = 0; i < menu.size(); i++) {
                // The inset item keeps its resource title. It is made visible only when the root
                // view has right padding.
                if(menu.getItem(i).getItemId() != R.id.inset) {
                    String title = menu.getItem(i).getTitle().toString();
                    MenuItemCompat.setContentDescription(menu.getItem(i), title);
                    menu.getItem(i).setTitle(MainApplication.getLabel(title));
                }
            }
            if(getView().getPaddingRight() > 0) {
                menu.findItem(R.id.inset).setVisible(true);
            }
            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            onPrepareOptionsMenu(menu);
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Delete goes through the confirmation dialog, while marking read or unread runs
                // at once.
                case R.id.deleteCheckedNotifications: {
                    confirmDeleteCheckedNotifications();
                    return true;
                }
                case R.id.markCheckedNotificationsRead: {
                    doNotificationAction(NotificationsManager::markSelectedNotificationsRead);
                    return true;
                }
                case R.id.markCheckedNotificationsUnread: {
                    doNotificationAction(NotificationsManager::markSelectedNotificationsUnread);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Covers the bar being closed by the system or the user rather than by exitActionMode;
            // the null guard there stops repeated teardown.
            exitActionMode();
        }
    };

    /**
     * Pulls its items straight from NotificationsManager.getNotifications(), so every change to
     * the manager must be followed by a notify call. While isLoading is set, one extra row at the
     * end shows a loading indicator.
     */
    private static class NotificationRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int VIEW_TYPE_NOTIFICATION = 0;
        private final static int VIEW_TYPE_LOADING = 1;
        /**
         * When true, bound rows show their selection checkbox.
         */
        private boolean selectionModeActive = false;
        /**
         * True from the moment a next page is requested until its task completes. It blocks
         * further requests and adds the loading row.
         */
        private boolean isLoading = false;
        private int totalItemCount;
        private int lastVisibleItem;
        /**
         * Number of rows from the end that triggers loading the next page.
         */
        private int visibleThreshold = 1;
        private Context context;
        Consumer<Notification> notificationClickListener;
        Runnable onNotificationActionListener;

        private NotificationRecyclerAdapter(RecyclerView recyclerView, Context context,
                                            Consumer<Notification> notificationClickListener,
                                            Runnable onNotificationActionListener) {
            this.context = context;
            this.notificationClickListener = notificationClickListener;
            this.onNotificationActionListener = onNotificationActionListener;
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Example: with 20 items and the last visible position at 19, 20 <= 19 + 1, so
                    // the next page is requested if the manager reports more to see.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && NotificationsManager.moreNotificationsToSee()) {
                        isLoading = true;
                        // The notify call that adds the loading row is posted to the main thread's
                        // queue rather than made inside the scroll callback.
                        new Handler().post(() -> notifyDataSetChanged());
                        new BackgroundTask<>(context, NotificationsManager::seeMoreNotifications, (c, o) -> {
                            isLoading = false;
                            notifyDataSetChanged();
                        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // The loading row is the position just past the last notification. With 10
            // notifications and loading active, position 10 is the loading row.
            return isLoading && position >= NotificationsManager.getNotifications().size() ? VIEW_TYPE_LOADING : VIEW_TYPE_NOTIFICATION;
        }

        @Override
        public int getItemCount() {
            return NotificationsManager.getNotifications().size() + (isLoading ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_NOTIFICATION) {
                return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_layout, parent, false));
            } else if(viewType == VIEW_TYPE_LOADING) {
                return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.more_notifications_layout, parent, false));
            }
            // Any view type other than the two constants yields null.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof NotificationViewHolder) {
                Notification notification = NotificationsManager.getNotifications().get(position);
                NotificationViewHolder vh = (NotificationViewHolder) holder;
                // The date pattern comes from the "notificationTimetamp" label in the default
                // locale.
                vh.timestamp.setText(new SimpleDateFormat(MainApplication.getLabel("notificationTimetamp"), Locale.getDefault()).format(notification.getTsReception()));
                vh.title.setText(notification.getTitle());
                vh.message.setText(notification.getMessage());
                // All three buttons are hidden first, so a recycled holder does not keep buttons
                // from a previous notification.
                for(Button b : vh.buttons) b.setVisibility(View.INVISIBLE);
                int i = 0;
                // At most three action buttons are shown
                for(String buttonLabel : notification.getActions().keySet()) {
                    vh.buttons[i].setVisibility(View.VISIBLE);
                    vh.buttons[i].setText(buttonLabel);
                    Map<String, String> notificationData = notification.getActions().get(buttonLabel);
                    // The action name carries the button's 1-based slot, so the first key gets
                    // suffix 1.
                    String action = Main.NOTIFICATION_ACTION_BUTTON + (i + 1);
                    // Pressing a button closes action mode, reports the action to the backend in
                    // the background, and starts the intent built from that action's data.
                    vh.buttons[i].setOnClickListener(view -> {
                        if(onNotificationActionListener != null) onNotificationActionListener.run();
                        new BackgroundTask<>(() -> NotificationsManager.reportNotificationAction(notification, action))
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        context.startActivity(Main.getNotificationActionIntent(context, notificationData));
                    });
                    // The post-increment means the loop breaks after filling index 2, with i at 3.
                    if(i++ > 1) break;
                }
                ((GradientDrawable)vh.frame.getBackground()).setColor(context.getResources().getColor(notification.isMarkedAsRead() ? R.color.notifFrameRead : R.color.notifFrameUnread));
                vh.check.setChecked(NotificationsManager.isSelected(notification));
                vh.check.setVisibility(selectionModeActive ? View.VISIBLE : View.INVISIBLE);
                vh.status.setImageDrawable(context.getResources().getDrawable(notification.isMarkedAsRead() ? R.drawable.ic_action_notifications_none : R.drawable.ic_action_notifications_active));
                // Toggles the selection through the fragment's listener, then rebinds this row so
                // its checkbox reflects the new state.
                vh.frame.setOnClickListener(view -> {
                    notificationClickListener.accept(notification);
                    notifyItemChanged(position);
                });
            }
        }
    }

    /**
     * Holds the loading row, which needs no bound data.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LoadingViewHolder(View v) {
            super(v);
        }
    }

    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        private View frame;
        private CheckBox check;
        private TextView timestamp;
        private ImageView status;
        private TextView title;
        private TextView message;
        private Button[] buttons;

        private NotificationViewHolder(View view) {
            super(view);
            frame = view.findViewById(R.id.notif_frame);
            check = view.findViewById(R.id.notif_check);
            timestamp = view.findViewById(R.id.notif_timestamp);
            status = view.findViewById(R.id.notif_status);
            title = view.findViewById(R.id.notif_title);
            message = view.findViewById(R.id.notif_message);
            Button b1 = view.findViewById(R.id.notif_button1);
            Button b2 = view.findViewById(R.id.notif_button2);
            Button b3 = view.findViewById(R.id.notif_button3);
            // Order is reversed, so the first action is shown on notif_button3 and the third on
            // notif_button1.
            buttons = new Button[]{b3, b2, b1};
        }
    }
}
