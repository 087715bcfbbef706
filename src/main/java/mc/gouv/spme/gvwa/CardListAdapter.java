/*
 * Binds a list of Card objects to rows of card_layout, one view type per row, and reuses recycled
 * rows. Each row's card drawing, error text, checkbox and progress indicator are read from the
 * Card on every bind. The screens using it flip selectionModeActive and call notify methods to
 * redraw.
 */
package mc.gouv.spme.gvwa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class CardListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Package-visible so that the owning screen can toggle it. It only controls whether the
	 * checkbox is visible.
	 */
	boolean selectionModeActive = false;
	private List<Card> cardList;

	CardListAdapter(Context context, List<Card> cardList) {

		this.context = context;
		this.cardList = cardList;
	}

	@Override
	public int getCount() {

		return cardList.size();
	}

	@Override
	public Card getItem(int position) {

		return cardList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are positions and hasStableIds is false, so ids shift when the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.card_layout, parent, false);

		Card card = getItem(position);

		CardView cardView = convertView.findViewById(R.id.card);
		cardView.setCard(card);
		cardView.setSelectFrame(convertView.findViewById(R.id.select_frame));
		cardView.invalidate();

		TextView errorMessage = convertView.findViewById(R.id.error_message);
		// The message row is hidden when the message is null or empty, so setting "" clears it.
		errorMessage.setVisibility(card.getMessage() == null || card.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
		errorMessage.setText(card.getMessage());

		CheckBox select = convertView.findViewById(R.id.select);
		// INVISIBLE rather than GONE keeps the row layout the same whether or not selection mode
		// is on.
		select.setVisibility(selectionModeActive ? View.VISIBLE : View.INVISIBLE);
		select.setChecked(card.isChecked());

		View progress = convertView.findViewById(R.id.progress);
		progress.setVisibility(card.isRefreshing() ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isEmpty() {

		return cardList.isEmpty();
	}

	public void setCards(List<Card> cardList) {

		this.cardList = cardList;
		// The list is swapped wholesale, and notifyDataSetInvalidated is used instead of a plain
		// change notice.
		notifyDataSetInvalidated();
	}

	public List<Card> getCards() {

		// This returns the held list itself, so changes to its cards show up on the next redraw.
		return cardList;
	}
}
