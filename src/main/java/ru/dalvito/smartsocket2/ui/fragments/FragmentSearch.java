/*
 * Lists the distinct non-empty names and tags of the current user's sockets that contain the
 * search text, and reports a tapped entry to the listener. MakeSearch can arrive before the view
 * exists: it only stores the text, and onCreateView fills the list from it. The text is reset when
 * the view is destroyed, so a recreated view starts from an empty search, which matches every
 * non-empty value.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnSearchChooseListener;

public class FragmentSearch extends Fragment
{
	private OnSearchChooseListener listener;
	private ArrayAdapter<String> adapter;
	private String searchText = "";

	public void setOnSeacrhChooseListener(OnSearchChooseListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView root = (ListView) inflater.inflate(R.layout.fragment_search, null);

		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		root.setAdapter(adapter);
		root.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				if (listener != null) listener.onSearchChoose(adapter.getItem(position));
			}
		});

		//запрос мог прийти до создания вью
		fillList();
		return root;
	}

	@Override
	public void onDestroyView()
	{
		// Reset here, so the next view does not reuse the old query.
		searchText = "";
		super.onDestroyView();
	}

	public void MakeSearch(String text)
	{
		searchText = text;
		// Without a view or activity, the adapter or current user is not reachable, so filling
		// waits for onCreateView.
		if (getView() != null && getActivity() != null) fillList();
	}

	//имена и теги розеток пользователя, содержащие текст, без пустых и повторов
	private void fillList()
	{
		adapter.clear();
		String text = searchText.toLowerCase();
		for (Socket socket : ((CustomApplication) getActivity().getApplication()).getCurrentUser().getSocketList())
		{
			for (String value : new String[]{socket.name, socket.tag_device, socket.tag_in_room, socket.tag_place_in_room})
			{
				// Matching ignores case through lowercasing, but duplicates are found by exact
				// equality. With the search "kit", both "Kitchen" and "kitchen" would be listed.
				// Each field must be non-null for the equals call.
				if (!value.equals("") && value.toLowerCase().contains(text) && adapter.getPosition(value) < 0)
					adapter.add(value);
			}
		}
	}
}
