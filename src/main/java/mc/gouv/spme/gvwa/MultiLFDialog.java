/*
 * Dialog without a frame title that lists the entries from BackendConnectionManager.getLFList.
 * Tapping one passes its position to the hosting InstallCardActivity's ident and closes the
 * dialog, so it only works inside that activity; cancel simply closes it, and the OK button is
 * hidden.
 */
package mc.gouv.spme.gvwa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class MultiLFDialog extends DialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_list, container);
		((TextView) v.findViewById(R.id.dialog_title)).setText(MainApplication.getLabel("identTitle"));
		((TextView) v.findViewById(R.id.subtitle)).setText(MainApplication.getLabel("identSubtitle"));
		ListView list = v.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(
		getActivity(), android.R.layout.simple_list_item_1, BackendConnectionManager.getLFList()));
		list.setOnItemClickListener((av, vv, i, l)-> {
			((InstallCardActivity) getActivity()).ident(i);
			dismiss();
		});
		v.findViewById(R.id.cancel).setOnClickListener(vv-> {
			dismiss();
		});
		v.findViewById(R.id.ok).setVisibility(View.GONE);
		return v;
	}
}
