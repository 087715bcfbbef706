/*
 * Shows the installed cards and lets the user multi-select them through a support action mode to
 * refresh or delete them. Selection lives in two places: the ListView's checked items and each
 * Card's checked flag. The click handlers and exitActionMode keep both in step. Refresh and delete
 * run as AsyncTasks on AsyncTask.SERIAL_EXECUTOR, one at a time, and update rows through the
 * shared adapter. Returning from InstallCardActivity reloads the list in onResume, and inset
 * changes toggle the menu's inset item while the action mode is open.
 */
package mc.gouv.spme.gvwa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import mc.caisses_sociales.android.util.InsetsFrameLayout;

public class CardListFragment extends Fragment implements InsetsFrameLayout.OnInsetsCallback {

	private ActionMode cardActionMode;
	private ActionMode.Callback cardActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			int itemId = item.getItemId();
			if (itemId == R.id.delete) {

				// Delete does not leave the action mode here; that happens only if the user
				// confirms, in deleteSelectedCards.
				confirmDeleteSelectedCards();
				return true;
			}
			else if (itemId == R.id.refresh) {

				refreshSelectedCards();
				// Tasks are created before exitActionMode clears the ListView choices, because
				// refreshSelectedCards reads those choices.
				exitActionMode();
				return true;
			}
			else {

				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			exitActionMode();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false signals that the menu was not changed. Menu updates are driven by
			// invalidate from refreshActionMode.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			mode.getMenuInflater().inflate(R.menu.card_context_menu, menu);
			// les titres du menu sont des clés de libellés
			for (int i = 0; i < menu.size(); i++) {

				// The inset item is left with its XML title and is only made visible when the root
				// view has right padding.
				if (menu.getItem(i).getItemId() == R.id.inset) {
					continue;
				}

				String key = menu.getItem(i).getTitle().toString();
				// The title in the menu resource is a label key. The key is kept as the content
				// description before the title is replaced by its label.
				MenuItemCompat.setContentDescription(menu.getItem(i), key);
				menu.getItem(i).setTitle(MainApplication.getLabel(key));
			}

			if (getView().getPaddingRight() > 0) {

				menu.findItem(R.id.inset).setVisible(true);
			}

			return true;
		}
	};

	private CardListAdapter cardListAdapter;

	private ListView cardListView;

	private boolean refreshOnResume = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_card_list, container, false);

		((MainActivity) getActivity()).addViewToInset(rootView);
		((MainActivity) getActivity()).addInsetCallback(this);

		cardListView = rootView.findViewById(R.id.card_list);

		List<Card> cardList = CardManager.getInstalledCardList();
		cardListAdapter = new CardListAdapter(getActivity(), cardList);
		cardListView.setAdapter(cardListAdapter);

		cardListView.setOnItemClickListener((parent, view, position, id) -> {

			// Unchecking the last row ends the action mode. That clears all choices and card
			// flags, so the next line then sets this card's flag to false.
			if (cardListView.getCheckedItemCount() > 0)
				enterActionMode();
			else
				exitActionMode();

			cardListAdapter.getItem(position).setChecked(cardListView.isItemChecked(position));
			cardListAdapter.notifyDataSetChanged(); // pour mettre le fond à jour uniquement

			refreshActionMode();
		});

		cardListView.setOnItemLongClickListener((parent, view, position, id) -> {

			enterActionMode();
			// Entering first makes the checkboxes visible. Returning true consumes the long press,
			// so the click listener does not also toggle the item back.
			cardListView.setItemChecked(position, true);
			cardListAdapter.getItem(position).setChecked(true);
			cardListAdapter.notifyDataSetChanged(); // pour mettre le fond à jour uniquement

			refreshActionMode();

			return true;
		});

		View emptyView = rootView.findViewById(R.id.card_list_empty_view);
		cardListView.setEmptyView(emptyView);

		View addCardButton = rootView.findViewById(R.id.add_card);
		addCardButton.setOnClickListener(v -> {

			exitActionMode();

			// This makes onResume reload the installed cards once after InstallCardActivity
			// returns.
			refreshOnResume = true;
			((MainActivity) getActivity()).animateToggle(true);
			getActivity().startActivity(new Intent(getActivity(), InstallCardActivity.class));
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		});

		// actualisation auto des cartes si nécessaire
		for (Card card : cardList) {

			// Each card due for refresh gets its own task. The serial executor runs them one after
			// another, never in parallel.
			if (CardManager.needsRefresh(card.getPersistance()))
				new RefreshCardTask(card, cardListAdapter, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
		}

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onInsetsChanged(Rect insets) {

		if (cardActionMode != null) {

			// This only matters while the action mode is open. A null inset or a zero right inset
			// hides the item.
			cardActionMode.getMenu()
					.findItem(R.id.inset)
					.setVisible(insets != null && insets.right > 0);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		if (refreshOnResume)
			cardListAdapter.setCards(CardManager.getInstalledCardList());

		// The flag is reset on every resume, so the reload happens only once per visit to the add
		// screen.
		refreshOnResume = false;
	}

	@Override
	public void onDestroyView() {

		((MainActivity) getActivity()).removeViewToInset(getView());
		((MainActivity) getActivity()).removeInsetCallback(this);

		super.onDestroyView();
	}

	private void enterActionMode() {

		// The first call starts the mode, locks the drawer and shows checkboxes. Later calls only
		// invalidate the menu.
		if (cardActionMode == null) {

			MainActivity activity = ((MainActivity) getActivity());
			activity.animateToggle(true);
			activity.lockDrawer(true);

			cardActionMode = activity.startSupportActionMode(cardActionModeCallback);
			cardListAdapter.selectionModeActive = true;
			cardListAdapter.notifyDataSetChanged(); // pour mettre le fond à jour uniquement
		}
		else {

			cardActionMode.invalidate();
		}
	}

	private void refreshActionMode() {

		if (cardActionMode != null)
			cardActionMode.invalidate();
	}

	private void exitActionMode() {

		// A no-op when no mode is open, so it can be called freely from the click handlers and the
		// add button.
		if (cardActionMode == null)
			return;

		cardListView.clearChoices();
		cardActionMode.finish();
		cardActionMode = null;

		cardListAdapter.selectionModeActive = false;
		for (Card card : cardListAdapter.getCards())
			card.setChecked(false);
		cardListAdapter.notifyDataSetChanged(); // pour mettre le fond à jour uniquement

		MainActivity activity = ((MainActivity) getActivity());
		// The activity may be gone when this runs, so the toggle and drawer are only restored if
		// it still exists.
		if (activity != null) {

			activity.animateToggle(false);
			activity.lockDrawer(false);
		}
	}

	private void refreshSelectedCards() {

		for (int i = 0; i < cardListAdapter.getCount(); i++) {

			if (cardListView.isItemChecked(i))
				new RefreshCardTask(cardListAdapter.getItem(i), cardListAdapter, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
		}
	}

	private void confirmDeleteSelectedCards() {

		boolean askMessageWithConnectType = false;
		for (Card card : cardListAdapter.getCards()) {

			// The connect-type message is chosen only if some checked card can connect and no
			// unchecked card can. For example, if checked A can connect and unchecked B can also
			// connect, the second loop resets it and the plain confirmation is shown.
			if (!card.isChecked() || !CardManager.canConnectWith(card.getPersistance()))
				continue;

			askMessageWithConnectType = true;
			break;
		}

		for (Card card : cardListAdapter.getCards()) {

			if (card.isChecked() || !CardManager.canConnectWith(card.getPersistance()))
				continue;

			askMessageWithConnectType = false;
			break;
		}

		View title = View.inflate(getActivity(), R.layout.dialog_title, null);
		((TextView) title.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("confirmTitle"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme)
				.setCustomTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(MainApplication.getLabel(askMessageWithConnectType ? "confirmDeleteWithConnectCard" : "confirmDelete"))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> deleteSelectedCards())
				.setNegativeButton(android.R.string.no, (dialog, which) -> {});

		builder.create().show();
	}

	private void deleteSelectedCards() {

		for (int i = 0; i < cardListAdapter.getCount(); i++) {

			// Task creation reads the ListView checks, so it must come before exitActionMode
			// clears them.
			if (cardListView.isItemChecked(i))
				new DeleteCardTask(cardListAdapter.getItem(i), cardListAdapter, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
		}

		exitActionMode();
	}

	private static class RefreshCardTask extends AsyncTask<Void, Void, Void> {

		private Card card;
		private CardListAdapter cardListAdapter;
		/**
		 * A weak reference, so a finished task does not keep a closed activity alive.
		 */
		private WeakReference<Activity> wrActivity;

		private RefreshCardTask(Card card, CardListAdapter cardListAdapter, Activity activity) {

			this.card = card;
			this.cardListAdapter = cardListAdapter;
			this.wrActivity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the background work. It shows the progress indicator
			// and hides any old error message for this row.
			card.setRefreshing(true);
			card.setMessage("");
			cardListAdapter.notifyDataSetChanged(); // pour mettre l'indicatif et le message à jour
		}

		@Override
		protected Void doInBackground(Void... params) {

			CardManager.refreshCard(card);

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {

			card.setRefreshing(false);
			cardListAdapter.notifyDataSetChanged(); // pour mettre l'indicatif et le message à jour

			// The options menu is rebuilt only if the activity still exists.
			Activity activity = wrActivity.get();
			if (activity != null)
				activity.invalidateOptionsMenu();
		}
	}

	private static class DeleteCardTask extends AsyncTask<Void, Void, Void> {

		private Card card;
		private CardListAdapter cardListAdapter;
		private WeakReference<Activity> wrActivity;

		private DeleteCardTask(Card card, CardListAdapter cardListAdapter, Activity activity) {

			this.card = card;
			this.cardListAdapter = cardListAdapter;
			this.wrActivity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {

			card.setRefreshing(true);
			card.setMessage("");
			cardListAdapter.notifyDataSetChanged(); // pour mettre l'indicatif et le message à jour
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// The backend message is stored only when the delete call returns. If it throws,
				// the trace is printed and the card keeps the empty message set in onPreExecute.
				CardManager.deleteCard(card);
				card.setMessage(BackendConnectionManager.getMessage());
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {

			card.setRefreshing(false);
			// The whole list is reloaded from CardManager, so a deleted card's row disappears.
			cardListAdapter.setCards(CardManager.getInstalledCardList());

			Activity activity = wrActivity.get();
			if (activity != null)
				activity.invalidateOptionsMenu();
		}
	}
}
