/*
 * Lets the user pick, in a no-title dialog, which of the host InstallCardActivity's cards to
 * install. newInstance stores the two flags both in the fields and in the arguments, and onCreate
 * reads the arguments back when the dialog is recreated. onCreateView builds a multi-choice list
 * over the activity's own card list and keeps each Card's checked flag in step with the ListView.
 * OK calls the activity's installCards, Cancel only dismisses, and Back finishes the whole
 * activity.
 */
package mc.gouv.spme.gvwa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class CardChoiceDialog extends DialogFragment {

	private boolean installedCardsUpdated = false, someCardsWereNotAllowed = false;

	/**
	 * The fields are set directly for a fresh dialog, and the arguments carry the same values so
	 * that a recreated dialog can restore them.
	 */
	static CardChoiceDialog newInstance(boolean installedCardsUpdated, boolean someCardsWereNotAllowed) {

		Bundle args = new Bundle();
		args.putBoolean("installedCardsUpdated", installedCardsUpdated);
		args.putBoolean("someCardsWereNotAllowed", someCardsWereNotAllowed);

		CardChoiceDialog dialog = new CardChoiceDialog();
		dialog.setArguments(args);

		dialog.installedCardsUpdated = installedCardsUpdated;
		dialog.someCardsWereNotAllowed = someCardsWereNotAllowed;

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A recreated dialog takes its flags from its arguments, which are kept with it.
		if (savedInstanceState != null) {

			installedCardsUpdated = getArguments().getBoolean("installedCardsUpdated");
			someCardsWereNotAllowed = getArguments().getBoolean("someCardsWereNotAllowed");
		}

		setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_list, container);

		((TextView) view.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("cardChoiceTitle"));
		((TextView) view.findViewById(R.id.subtitle)).setText(MainApplication.getLabel("cardChoiceSubtitle"));

		ListView lv = view.findViewById(R.id.list);
		CardListAdapter adapter = new CardListAdapter(getContext(), ((InstallCardActivity) getActivity()).getCardList());
		// The adapter shows each row's checkbox only in selection mode, so it is turned on before
		// the list is bound.
		adapter.selectionModeActive = true;
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		TextView tv = view.findViewById(R.id.message);
		// The text is cleared before appending. With both flags true it reads: the not-allowed
		// label, a blank line, then the reinstalled label. With neither flag set, the view is
		// hidden.
		tv.setText("");
		if (someCardsWereNotAllowed)
			tv.append(MainApplication.getLabel("someCardsAreNotAllowed"));
		if (someCardsWereNotAllowed && installedCardsUpdated)
			tv.append("\n\n");
		if (installedCardsUpdated)
			tv.append(MainApplication.getLabel("cardReinstalled"));
		tv.setVisibility(installedCardsUpdated || someCardsWereNotAllowed ? View.VISIBLE : View.GONE);

		Button backButton = view.findViewById(R.id.back);
		backButton.setOnClickListener(v -> getActivity().finish());
		// Back leaves the activity entirely, and it only appears when installed cards were
		// updated.
		backButton.setVisibility(installedCardsUpdated ? View.VISIBLE : View.GONE);

		Button cancelButton = view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(v -> dismiss());

		Button okButton = view.findViewById(R.id.ok);
		// OK stays disabled until the first check; each item click then re-enables or disables it
		// from the ListView's checked count.
		okButton.setEnabled(false);
		okButton.setOnClickListener(v -> ((InstallCardActivity) getActivity()).installCards());

		lv.setOnItemClickListener((parent, view1, position, id) -> {

			okButton.setEnabled(lv.getCheckedItemCount() > 0);
			// The Card's own flag is copied from the ListView's check state so that the adapter's
			// checkbox, which reads card.isChecked(), draws the same state.
			adapter.getItem(position).setChecked(lv.isItemChecked(position));
			adapter.notifyDataSetChanged(); // pour mettre le fond à jour uniquement
		});

		return view;
	}

}
