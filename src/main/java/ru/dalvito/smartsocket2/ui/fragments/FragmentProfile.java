/*
 * Shows the current user's sockets in a list, lets the user select online ones from a bottom menu
 * and switches their relays through a PUT request. The adapter is built on rosettsList, a mutable
 * copy of user.getSocketList() that UpdateData refills, onSearchChoose filters and CheckSearch
 * restores. Selection lives in each Socket's isChoosen flag, while the bottom menu reads
 * user.getTargetRosettsList(). CheckTargetPowerState decides which relay state the power button
 * sends, and UpdatePower sends it. A conflict error opens a layout whose replace button resends
 * the request with REPLACE options. The search bar moves through SearchState: touching it pushes
 * FragmentSearch, picking a suggestion filters the list, and closing the search restores it.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.FragmentServiceManager;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.adapters.MasterRosettAdapter;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.MenuFragment;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.listeners.OnSearchChooseListener;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.ActivityAddRosett;
import ru.dalvito.smartsocket2.ui.ActivityMain;

/**
 * Every button in the layout shares this class's onClick, and so do the adapter's warning views,
 * which it receives through SetOnWarningListener(this). FragmentSearch calls back through
 * onSearchChoose, and the swipe container calls back through onRefresh.
 */
public class FragmentProfile extends MenuFragment implements View.OnClickListener, OnSearchChooseListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * NOTHING means the search is closed and the list is full. LIST means FragmentSearch sits on
	 * the back stack in fp_search_frame_layout. ONE_IS_CHOOSEN means a suggestion was picked, the
	 * search fragment was already popped and rosettsList holds only the matches.
	 */
	enum SearchState
	{
		NOTHING,
		LIST,
		ONE_IS_CHOOSEN
	}

	/**
	 * Rebuilt by UpdateData with four entries per socket, in the order name, device tag, room tag,
	 * place tag.
	 */
	private final List<String> searchedStringsList = new ArrayList<String>();
	/**
	 * Backing list handed to every MasterRosettAdapter, so the list view changes only through
	 * clear/add on this list followed by notifyDataSetChanged.
	 */
	private final List<Socket> rosettsList = new ArrayList<Socket>();
	private final List<Socket> searchSourceList = new ArrayList<Socket>();
	private MasterRosettAdapter adapter;
	private RelativeLayout searchLayout, searchCloseLayout, emptyRosettListLayout, loadLayout, errorLayout, conflictLayout;
	private SearchState searchState;
	private ListView rosettsLV;
	private FragmentSearch fragmentSearch;
	private FragmentAllSettings fragmentAllSettings;
	private CurrentUser user;
	private NetClient netClient;
	private EditText searchET;
	private RelativeLayout actionBar, bottomMenuLayout;
	private ImageView chooseAllIcon;
	private TextView powerMenuText, tvTitleCategory;
	private LayoutInflater inflater;
	/**
	 * Intrinsic height of the add_icon_nothing drawable, measured once in onCreateView and passed
	 * to each adapter built there and in UpdateData.
	 */
	private int iconHeight;
	private LinearLayout hintsLayout;
	private TextView tvHints;
	/**
	 * Activity-private preferences holding a "SAW_HINTS" + login key that is set to "1" once the
	 * hints have been shown to that login.
	 */
	private SharedPreferences sawHints;
	private FragmentMenuCategory fragmentMenuCategory;
	/**
	 * bottomMenuIsVisible holds the target of the last MoveBottomMenu call, and the animation end
	 * listener reads it. targetPowerStateEnable is the relay state the power button will send;
	 * true is sent as "OPENED" and false as "CLOSED".
	 */
	private boolean bottomMenuIsVisible = false, targetPowerStateEnable = false;
	private int searchTextLength = 0;
	// Tutorial
	int hint_id = 0;
	/**
	 * Category title set by menuItemName. Because it is a field, it outlives the view, so a
	 * recreated view restores the title; an empty value selects the default title.
	 */
	String item_name = "";
	private View root;
	private SwipeRefreshLayout swipeLayout;

	// Fragment для меню
	public FragmentMenuAdd fragmentMenuAdd;
	private CustomApplication app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_profile, null);
		this.root = root;
		this.inflater = inflater;

		searchState = SearchState.NOTHING;
		searchTextLength = 0;
		app = (CustomApplication) getActivity().getApplication();
		user = app.getCurrentUser();
		// Must run before any DataManager.Get() call, including the one inside
		// updateErrorVisibility a few lines below.
		DataManager.Init(getActivity());
		netClient = DataManager.Get().netClient;

		fragmentAllSettings = new FragmentAllSettings();
		fragmentSearch = new FragmentSearch();
		fragmentSearch.setOnSeacrhChooseListener(this);

		Drawable d = getResources().getDrawable(R.drawable.add_icon_nothing);
		iconHeight = d.getIntrinsicHeight();

		errorLayout = (RelativeLayout) root.findViewById(R.id.fp_error_layout);
		hintsLayout = (LinearLayout) root.findViewById(R.id.fp_hints_layout);
		hintsLayout.setOnClickListener(this);
		loadLayout = (RelativeLayout) root.findViewById(R.id.fp_load_layout);
		loadLayout.setOnClickListener(this);
		root.findViewById(R.id.fp_error_btn).setOnClickListener(this);
		// Depends on errorLayout being looked up first; the layout is shown only while DataManager
		// reports an error state.
		updateErrorVisibility();
		actionBar = (RelativeLayout) root.findViewById(R.id.fp_actionbar);
		searchCloseLayout = (RelativeLayout) root.findViewById(R.id.fp_search_close_layout);
		searchCloseLayout.setVisibility(View.GONE);

		emptyRosettListLayout = (RelativeLayout) root.findViewById(R.id.fp_add_rosett_layout);
		emptyRosettListLayout.setVisibility(View.GONE);
		searchLayout = (RelativeLayout) root.findViewById(R.id.fp_search_layout);
		// rosettsList is a field, so after the view is recreated it may still hold sockets from an
		// earlier UpdateData; the search bar is hidden up front only when it is empty.
		if (rosettsList.size() == 0)
		{
			searchLayout.setVisibility(View.GONE);
		}
		tvTitleCategory = (TextView) root.findViewById(R.id.fp_titlebar_text);
		tvHints = (TextView) root.findViewById(R.id.fp_text_hints);
		rosettsLV = (ListView) root.findViewById(R.id.fp_listview);
		adapter = new MasterRosettAdapter(getActivity(), rosettsList, inflater, iconHeight, app.getScreenWidth());
		adapter.SetOnWarningListener(this);
		// Balance updates only redraw the adapter, and the redraw is posted with runOnUiThread.
		// The getActivity() check drops callbacks that arrive while the fragment is detached.
		SocketsService.getInstance().SetOnBalanceUpdated(new OnActionListener()
		{

			@Override
			public void OnAction()
			{
				if (getActivity()!=null)
				getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
			}
		});
		rosettsLV.setAdapter(adapter);
		rosettsLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Offline sockets ignore taps. For an online socket, the menu is made VISIBLE
				// before the slide animation so it can slide in. The menu is hidden again when the
				// target list becomes empty after the toggle. Example: tapping one socket gives
				// length 1 and the menu slides in; tapping it again gives 0, so it slides out and
				// goes GONE at the end of the animation.
				Socket socket = (Socket) rosettsLV.getItemAtPosition(position);
				if (socket.is_online)
				{
					bottomMenuLayout.setVisibility(View.VISIBLE);
					socket.isChoosen = !socket.isChoosen;
					adapter.notifyDataSetChanged();
					boolean hideMenu = user.getTargetRosettsList().length == 0;
					// Called before the menu moves so the power label matches the new selection;
					// with an empty selection it returns early and leaves the old label.
					CheckTargetPowerState();
					if (hideMenu)
						MoveBottomMenu(false);
					else if (!bottomMenuIsVisible)
						MoveBottomMenu(true);
				}
			}
		});

		swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.app_blue);

		root.findViewById(R.id.menu_btn).setOnClickListener(this);
		root.findViewById(R.id.fp_add_btn).setOnClickListener(this);
		tvTitleCategory.setOnClickListener(this);
		if (item_name.equals(""))
			tvTitleCategory.setText("Все розетки");
		else
			tvTitleCategory.setText(item_name);
		root.findViewById(R.id.fp_add_rosett_img).setOnClickListener(this);

		initBottomMenu(root);

		searchET = (EditText) root.findViewById(R.id.fp_search_et);

		root.findViewById(R.id.fp_search_close_layout).setOnClickListener(this);
		setSearch();
		conflictLayout = (RelativeLayout) root.findViewById(R.id.fp_conflict_solver_layout);
		conflictLayout.setOnClickListener(this);
		conflictLayout.setVisibility(View.GONE);
		TextView conflictDescriptionText = (TextView) root.findViewById(R.id.vcs_text);
		// Appends the note to the freshly inflated text, so each onCreateView appends it exactly
		// once.
		conflictDescriptionText.setText(conflictDescriptionText.getText().toString() + getString(R.string.conflict_resolve_text_note));
		root.findViewById(R.id.vcs_cancel).setOnClickListener(this);
		root.findViewById(R.id.vcs_replace).setOnClickListener(this);
		// Only cancel and replace are handled in onClick, so the append option is hidden.
		root.findViewById(R.id.vcs_append).setVisibility(View.GONE);

		// UpdateData(false) fills the list without empty-state handling. The loading overlay is
		// hidden when sockets exist or DataManager is in an error state. With no sockets, it is
		// hidden only if user.rosettsListIsEmpty is set, and then UpdateData(true) shows the
		// empty-list layout. Otherwise the overlay stays until setLoadingVisible(false) is called
		// from outside.
		if (user != null)
		{
			UpdateData(false);
			if (user.getSocketList().length > 0 || DataManager.Get().getErrorState())
			{
				setLoadingVisible(false);
			} else
			{
				if (user.rosettsListIsEmpty)
				{
					setLoadingVisible(false);

					UpdateData(true);
				}
			}
		}
		// Each received push redraws the notification count on this root view, as onResume does.
		DataManager.Get().PushNotifications.SetOnPushReceived(new OnActionListener()
		{
			@Override
			public void OnAction()
			{
				DrawNotificationsSize(root);
			}
		});

		return root;

	}

	/**
	 * Storing the name as well lets onCreateView restore the title after the view is recreated.
	 */
	public void menuItemName(String _name)
	{
		tvTitleCategory.setText(_name);
		item_name = _name;
	}

	/**
	 * Hands synchronisation to ActivityMain via setSyncRosetts(false), then stops the spinner and
	 * shows the completion toast in the same call without waiting for any result. This requires
	 * the host to be an ActivityMain.
	 */
	@Override
	public void onRefresh() {
		((ActivityMain) getActivity()).setSyncRosetts(false);
		swipeLayout.setRefreshing(false);
		Toast.makeText(getActivity(), R.string.synchroniz_complete, Toast.LENGTH_SHORT).show();
	}

	public void setLoadingVisible(boolean isvisible)
	{
		int vis = View.VISIBLE;
		if (!isvisible)
			vis = View.GONE;

		loadLayout.setVisibility(vis);
	}

	/**
	 * Mirrors DataManager's error flag onto the error layout.
	 */
	public void updateErrorVisibility()
	{
		int vis = View.VISIBLE;
		if (!DataManager.Get().getErrorState())
			vis = View.GONE;

		errorLayout.setVisibility(vis);
	}

	/**
	 * True while the settings fragment opened by the bottom menu's settings button is attached.
	 */
	public boolean isSettingsOnTop()
	{
		return fragmentAllSettings.isAdded();
	}

	/**
	 * Reports whether the conflict layout was showing and hides it in the same call, so a true
	 * result means the layout was just dismissed.
	 */
	public boolean checkConflictLayoutVisible()
	{
		boolean result = conflictLayout.getVisibility() == View.VISIBLE;
		if (result)
			conflictLayout.setVisibility(View.GONE);
		return result;
	}

	@Override
	public void onDestroyView()
	{
		searchTextLength = 0;
		super.onDestroyView();
	}

	private void setSearch()
	{
		// In NOTHING, a touch opens the suggestion list. Returning false lets the EditText still
		// take focus and place the cursor.
		searchET.setOnTouchListener(new View.OnTouchListener()
		{

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (searchState == SearchState.NOTHING)
				{
					setSearchVisible();
				}
				return false;
			}
		});
		searchET.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String searchText = s.toString();
				// Searches start at three characters: "ab" does nothing, "abc" calls MakeSearch.
				// setText also fires this watcher, so onSearchChoose re-runs the search for a long
				// enough result, while setText("") never does.
				if (searchText.length() > 2)
					fragmentSearch.MakeSearch(searchText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DrawNotificationsSize(root);
	}


	/**
	 * Clears any selection first so the bottom menu slides away. The search fragment goes on the
	 * back stack, so popBackStack in onSearchChoose or CheckSearch removes it.
	 */
	private void setSearchVisible()
	{
		CancelSelection();
		searchState = SearchState.LIST;
		actionBar.setVisibility(View.GONE);
		searchCloseLayout.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fp_search_frame_layout, fragmentSearch).addToBackStack(fragmentSearch.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Picking a suggestion pops the search fragment and filters rosettsList from the full user
	 * list, not from an earlier filter. The keyboard-hiding block swallows any exception, such as
	 * when no view currently has focus.
	 */
	@Override
	public void onSearchChoose(String result)
	{
		searchState = SearchState.ONE_IS_CHOOSEN;
		searchET.setText(result);
		getActivity().getSupportFragmentManager().popBackStack();
		try
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e)
		{
		}
		rosettsList.clear();
		for (Socket rosett : user.getSocketList())
		{
			result = result.toLowerCase();
			// Case-insensitive substring match across name and the three tags. Example: the result
			// "Kitchen" matches a socket whose tag_in_room is "kitchen hall".
			if (rosett.name.toLowerCase().contains(result) || rosett.tag_device.toLowerCase().contains(result)
					|| rosett.tag_in_room.toLowerCase().contains(result) || rosett.tag_place_in_room.toLowerCase().contains(result))
				rosettsList.add(rosett);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Возвращает false - если Поиск закрыт, true если поиск не закрыт
	 */
	public boolean CheckSearch()
	{
		// Stays true only when the state was NOTHING. Closing either open state returns false, and
		// the method always leaves the state at NOTHING.
		boolean result = true;
		if (searchState == SearchState.LIST)
		{
			result = false;
			searchET.setText("");
			searchET.clearFocus();
			actionBar.setVisibility(View.VISIBLE);
			searchCloseLayout.setVisibility(View.GONE);
			try
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e)
			{
			}
			// In LIST the list was never filtered, so only the search fragment is popped.
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (searchState == SearchState.ONE_IS_CHOOSEN)
		{
			result = false;
			searchET.setText("");
			searchET.clearFocus();
			actionBar.setVisibility(View.VISIBLE);
			searchCloseLayout.setVisibility(View.GONE);
			try
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e)
			{
			}
			// In ONE_IS_CHOOSEN the fragment was already popped by onSearchChoose, so only the
			// full list is restored.
			rosettsList.clear();
			for (Socket rosett : user.getSocketList())
			{
				rosettsList.add(rosett);
			}
			adapter.notifyDataSetChanged();
		}
		searchState = SearchState.NOTHING;

		return result;
	}

	/**
	 * Resets the search UI and state without popping the back stack or refilling the list.
	 * UpdateData relies on this because it refills the list itself.
	 */
	private void DisableSearch()
	{
		searchET.setText("");
		searchET.clearFocus();
		actionBar.setVisibility(View.VISIBLE);
		searchCloseLayout.setVisibility(View.GONE);
		searchState = SearchState.NOTHING;
	}

	/**
	 * The menu starts GONE and is pushed down by its own height, so the first slide-in starts
	 * off-screen. This needs bottomMenuLayout assigned, which is why MoveBottomMenu is called
	 * last.
	 */
	private void initBottomMenu(View root)
	{
		bottomMenuLayout = (RelativeLayout) root.findViewById(R.id.fp_bottom_menu);
		bottomMenuLayout.setVisibility(View.GONE);
		root.findViewById(R.id.fp_bm_cancel).setOnClickListener(this);
		root.findViewById(R.id.fp_bm_power).setOnClickListener(this);
		root.findViewById(R.id.fp_bm_settings).setOnClickListener(this);
		root.findViewById(R.id.fp_bm_all).setOnClickListener(this);
		chooseAllIcon = (ImageView) root.findViewById(R.id.fp_bm_all_fill_img);
		chooseAllIcon.setVisibility(View.GONE);
		powerMenuText = (TextView) root.findViewById(R.id.fp_power_text);

		MoveBottomMenu(false);
	}

	/**
	 * Rebuilds everything from the user's socket list. It closes the conflict layout, the search
	 * and the bottom menu, and installs a new adapter. With checkEmptyList, it also rebinds the
	 * add button and may start the hints.
	 */
	public void UpdateData(boolean checkEmptyList)
	{
		if (user == null){
			user = app.getCurrentUser();
		}
		conflictLayout.setVisibility(View.GONE);
		DisableSearch();
		MoveBottomMenu(false);
		searchedStringsList.clear();
		for (Socket rosett : user.getSocketList())
		{
			searchedStringsList.add(rosett.name);
			searchedStringsList.add(rosett.tag_device);
			searchedStringsList.add(rosett.tag_in_room);
			searchedStringsList.add(rosett.tag_place_in_room);
		}
		rosettsList.clear();
		for (Socket rosett : user.getSocketList())
		{
			rosettsList.add(rosett);
		}

		adapter = new MasterRosettAdapter(getActivity(), rosettsList, inflater, iconHeight, app.getScreenWidth());
		adapter.SetOnWarningListener(this);
		rosettsLV.setAdapter(adapter);

		if (user.getSocketList().length == 0)
			searchLayout.setVisibility(View.GONE);
		else
			searchLayout.setVisibility(View.VISIBLE);

		if (checkEmptyList)
		{
			if (user.getSocketList().length == 0)
			{
				emptyRosettListLayout.setVisibility(View.VISIBLE);
				ImageView btnAdd = (ImageView) root.findViewById(R.id.fp_add_btn);
				// setOnClickListener replaces the fragment-wide listener on fp_add_btn. After
				// UpdateData(true), a click on this button runs only this handler and not the
				// fp_add_btn case in onClick.
				btnAdd.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivityForResult(new Intent(getActivity(), ActivityAddRosett.class), 0);
						Utils.getInstance().TryToHideKeyboard(getActivity());
					}
				});
			} else
			{
				emptyRosettListLayout.setVisibility(View.GONE);
				ImageView btnAdd = (ImageView) root.findViewById(R.id.fp_add_btn);
				btnAdd.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
                        // Toggles the add menu. A null field means it is closed: it is created,
                        // registered in FragmentServiceManager.instance.socketAddFragment, and the
                        // icon becomes a close button. Otherwise it is removed, the field is
                        // cleared and the add icon returns.
                        if (fragmentMenuAdd == null) {
                            fragmentMenuAdd = new FragmentMenuAdd();
                            FragmentServiceManager.instance.socketAddFragment = fragmentMenuAdd;
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.replace(R.id.fp_frame_layout_menu, fragmentMenuAdd).addToBackStack(fragmentMenuAdd.getClass().getSimpleName());
                            transaction.commitAllowingStateLoss();
                            ImageView add = (ImageView) root.findViewById(R.id.fp_add_btn);
                            add.setImageResource(R.drawable.close_btn);
                            add.invalidate();
                        } else {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                            transaction.remove(fragmentMenuAdd);
                            transaction.commitAllowingStateLoss();
                            fragmentMenuAdd = null;
							ImageView remove = (ImageView) root.findViewById(R.id.fp_add_btn);
							remove.setImageResource(R.drawable.add_icon_actionbar);
							remove.invalidate();
                        }
					}
				});
				sawHints = getActivity().getPreferences(Context.MODE_PRIVATE);
				// Index 0 exists because this branch runs only for a non-empty list. The seen flag
				// is written only when the hints are actually shown, so a later call tries again
				// if the first socket was not an online master.
				if (!sawHints.getString("SAW_HINTS" + user.login, "0").equals("1"))
				{

					Socket socket = user.getSocketList()[0];
					if (socket.is_master_socket && socket.is_online)
					{
						hintsLayout.setVisibility(View.VISIBLE);
						hint_id = 1;

						SharedPreferences.Editor ed = sawHints.edit();
						ed.putString("SAW_HINTS" + user.login, "1");
						// commit writes synchronously, so the flag is stored before the method
						// returns.
						ed.commit();
					}

				}
			}
		}
	}

	/**
	 * Обновление только адаптера БЕЗ загрузки данных с сервера
	 */
	public void UpdateAdapter() {
		// The adapter exists only after onCreateView, hence the null check.
		if (adapter!=null) adapter.notifyDataSetChanged();
	}

	/**
	 * Pushes the code confirmation screen into fp_frame_layout on the back stack, so Back returns
	 * here.
	 */
	public void StartConfirmationCode()
	{
		FragmentCodeConfirmation fragment = new FragmentCodeConfirmation();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fp_frame_layout, fragment).addToBackStack(fragment.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Opened from onClick when the user's phone is not yet validated, in place of the add menu.
	 */
	private void StartConfirmationPhone()
	{
		FragmentPhoneConfirmation fragment = new FragmentPhoneConfirmation();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fp_frame_layout, fragment).addToBackStack(fragment.getClass().getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	private void MoveBottomMenu(boolean move)
	{
		bottomMenuIsVisible = move;
		// translationY goes to the menu height to hide the menu and to 0 to show it, over 220 ms.
		int px = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height);
		if (bottomMenuIsVisible)
			px = 0;
		ObjectAnimator animator = ObjectAnimator.ofFloat(bottomMenuLayout, "translationY", px);
		animator.setDuration(220);
		animator.start();
		animator.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Reads the field when the animation ends, not the value passed in. If a show is
				// requested while a hide is still running, the field is already true and the menu
				// is not set GONE.
				if (!bottomMenuIsVisible)
				{
					bottomMenuLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
		});

	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
		// The adapter's warning views are handled by ActivityMain.
		case R.id.iv_warning:
			((ActivityMain) getActivity()).onClick(v);
			break;
		case R.id.warningView:
			((ActivityMain) getActivity()).onClick(v);

			break;
		case R.id.fp_hints_layout:
			ShowNextHint();
			break;

		case R.id.menu_btn:
			((ActivityMain) getActivity()).toggleMenu();
			break;
		case R.id.fp_add_btn:

			// Adding sockets needs an internet connection and a validated phone; without a
			// validated phone, the phone confirmation screen opens instead.
			if (!Utils.getInstance().isInternetEnable(getActivity()))
			{
				Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
			} else
			{
				if (user == null)
					user = app.getCurrentUser();

				if (user.isPhoneValidate())
				{
					if (fragmentMenuAdd == null)
					{
						fragmentMenuAdd = new FragmentMenuAdd();

                        FragmentManager fragmentManagerAdd = getActivity().getSupportFragmentManager();
                        FragmentTransaction transactionAdd = fragmentManagerAdd.beginTransaction();
                        transactionAdd.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transactionAdd.replace(R.id.fp_frame_layout_menu, fragmentMenuAdd).addToBackStack(fragmentMenuAdd.getClass().getSimpleName());
                        transactionAdd.commitAllowingStateLoss();

						// Raises the menu container above the list and then the button above that,
						// so the close icon stays clickable over the open menu.
						FrameLayout f = (FrameLayout) root.findViewById(R.id.fp_frame_layout_menu);
						f.bringToFront();
						f.invalidate();

						ImageView add = (ImageView) root.findViewById(R.id.fp_add_btn);
						add.setImageResource(R.drawable.close_btn);
                        add.bringToFront();
						add.invalidate();
					} else
					{
						FragmentManager fragmentManagerAdd = getActivity().getSupportFragmentManager();
						FragmentTransaction transactionAdd = fragmentManagerAdd.beginTransaction();
						transactionAdd.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
						transactionAdd.remove(fragmentMenuAdd);
						transactionAdd.commitAllowingStateLoss();
						fragmentMenuAdd = null;

						ImageView remove = (ImageView) root.findViewById(R.id.fp_add_btn);
						remove.setImageResource(R.drawable.add_icon_actionbar);
                        remove.bringToFront();
						remove.invalidate();
					}
				} else
					StartConfirmationPhone();
			}
			break;
		case R.id.fp_titlebar_text:
		{
			// The category menu is added, not swapped in, over the same container the add menu
			// uses. Any registered add menu is removed and the add icon restored, so the two menus
			// do not stack.
			if (fragmentMenuCategory == null || !fragmentMenuCategory.isAdded())
			{
				fragmentMenuCategory = new FragmentMenuCategory();

				FragmentManager fragmentManagerCategory = getActivity().getSupportFragmentManager();
				FragmentTransaction transactionMenu = fragmentManagerCategory.beginTransaction();
				transactionMenu.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transactionMenu.add(R.id.fp_frame_layout_menu, fragmentMenuCategory).addToBackStack(fragmentMenuCategory.getClass().getSimpleName());
				transactionMenu.commitAllowingStateLoss();

				if (FragmentServiceManager.instance.socketAddFragment != null) {
					FragmentManager fragmentManagerCategory1 = getActivity().getSupportFragmentManager();
					FragmentTransaction transactionMenu1 = fragmentManagerCategory1.beginTransaction();
					transactionMenu1.remove(FragmentServiceManager.instance.socketAddFragment);
					transactionMenu1.commitAllowingStateLoss();
				}

				ImageView remove = (ImageView) root.findViewById(R.id.fp_add_btn);
				remove.setImageResource(R.drawable.add_icon_actionbar);
                remove.bringToFront();
				remove.invalidate();
			} else
			{
				FragmentManager fragmentManagerCategory = getActivity().getSupportFragmentManager();
				FragmentTransaction transactionMenu = fragmentManagerCategory.beginTransaction();
				transactionMenu.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				transactionMenu.remove(fragmentMenuCategory);
				transactionMenu.commitAllowingStateLoss();
				fragmentMenuCategory = null;
			}
			// A click on the title also advances the tutorial hints
			ShowNextHint();
			break;
		}
		case R.id.fp_search_close_layout:
			CheckSearch();
			break;
		case R.id.fp_bm_cancel:
			CancelSelection();
			break;
		case R.id.fp_bm_power:
		{
			// The return leaves onClick, so no request is sent offline.
			if (!Utils.getInstance().isInternetEnable(getActivity()))
			{
				Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
				return;
			}
			// false sends a normal change; the conflict layout's replace button later resends with
			// true.
			UpdatePower(false);
		}
		break;
		case R.id.fp_bm_settings:
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fp_frame_layout, fragmentAllSettings).addToBackStack(fragmentAllSettings.getClass().getSimpleName());
			transaction.commitAllowingStateLoss();
			break;
		case R.id.fp_bm_all:
			// The icon's visibility doubles as the select-all state. It changes isChoosen on every
			// socket of the user, including offline sockets and those hidden by a search filter.
			// The button sits in the bottom menu, so only the deselect branch moves it.
			if (chooseAllIcon.getVisibility() == View.VISIBLE)
			{
				for (Socket rosett : user.getSocketList())
				{
					rosett.isChoosen = false;
				}
				adapter.notifyDataSetChanged();
				chooseAllIcon.setVisibility(View.GONE);
				MoveBottomMenu(false);
			} else
			{
				for (Socket rosett : user.getSocketList())
				{
					rosett.isChoosen = true;
				}
				adapter.notifyDataSetChanged();
				chooseAllIcon.setVisibility(View.VISIBLE);
				CheckTargetPowerState();
			}
			break;
		case R.id.fp_error_btn:
			((ActivityMain) getActivity()).UpdateProfile(false);
			break;
		case R.id.vcs_cancel:
			conflictLayout.setVisibility(View.GONE);
			break;
		case R.id.vcs_replace:
			conflictLayout.setVisibility(View.GONE);
			// Resends the last target selection with REPLACE for schedule and climate-control
			// conflicts.
			UpdatePower(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Steps the hints 1 to 2 to 3, then hides them. hint_id stays 3, so later calls keep the
	 * layout hidden, and at 0 the method does nothing.
	 */
	private void ShowNextHint()
	{
		if (hint_id == 1)
		{
			hintsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.hint2));
			tvHints.setText(R.string.fp_hint_2);
			hint_id = 2;
		} else if (hint_id == 2)
		{
			hintsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.hint3));
			tvHints.setText(R.string.fp_hint_3);
			hint_id = 3;
		} else if (hint_id == 3)
		{
			hintsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears isChoosen on every socket of the user, not only the visible ones, and slides the menu
	 * away.
	 */
	private void CancelSelection()
	{
		MoveBottomMenu(false);
		chooseAllIcon.setVisibility(View.GONE);
		for (Socket rosett : user.getSocketList())
		{
			rosett.isChoosen = false;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Decides which state the power button will send and labels it. With no targets, the method
	 * returns and keeps the previous value and label.
	 */
	private void CheckTargetPowerState()
	{
		int size = user.getTargetRosettsList().length;
		if (size == 0)
			return;
		if (size == 1)
		{
			targetPowerStateEnable = !user.getTargetRosettsList()[0].state_relay;
		} else
		{
			// With several targets, the button offers "on" unless every target is already on.
			// Examples: [on, off] gives true, [off, on] gives true at i = 0 through !state, and
			// [on, on] leaves !true = false, so the label reads off.
			targetPowerStateEnable = !user.getTargetRosettsList()[0].state_relay;
			boolean state = user.getTargetRosettsList()[0].state_relay;
			for (int i = 0; i < user.getTargetRosettsList().length; i++)
			{
				Socket rosett = user.getTargetRosettsList()[i];
				if (!rosett.state_relay || !state)
				{
					targetPowerStateEnable = true;
					break;
				}
			}
		}
		String s = targetPowerStateEnable ? getString(R.string.bm_on) : getString(R.string.bm_off);
		powerMenuText.setText(s);

	}

	/**
	 * Изменить состояние розеток
	 * 
	 * @param conflict true - изменить НЕЗАМЕДЛИТЕЛЬНО, т.е. - заменить все таймеры и сценарии; false -
	 *                   обычное изменение
	 */
	private void UpdatePower(final boolean conflict)
	{
		// Needs at least one target, because index 0 is read unconditionally. The first target's
		// timezone is also used for bulk requests.
		final boolean updateOne = user.getTargetRosettsList().length == 1;
		final Socket socket = user.getTargetRosettsList()[0];
		final JSONObject sendingJSON;

		if (updateOne)
		{
			// A single socket is updated before the request; onCustomFailure reverts it.
			socket.state_relay = targetPowerStateEnable;
			if (conflict)
			{
				// Если заменяем, то строим отдельно JSONModel
				sendingJSON = new JSONObject();
				try
				{
					sendingJSON.put("timezone", socket.timezone);
					sendingJSON.put("default_relay_state", targetPowerStateEnable ? "OPENED" : "CLOSED");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} else
				sendingJSON = socket.getLastDataJsonModel();
		} else
		{
			// Bulk body: the selected socket_ids, the timezone and the desired
			// default_relay_state.
			sendingJSON = new JSONObject();
			JSONArray jsonIds = new JSONArray();
			for (int i = 0; i < user.getTargetRosettsList().length; i++)
			{
				jsonIds.put(user.getTargetRosettsList()[i].socket_id);
			}
			try
			{
				sendingJSON.put("socket_ids", jsonIds);
				sendingJSON.put("timezone", socket.timezone);
				sendingJSON.put("default_relay_state", targetPowerStateEnable ? "OPENED" : "CLOSED");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (conflict)
		{
			try
			{
				sendingJSON.put("conflicts_climate_control", "REPLACE");
				sendingJSON.put("conflicts_schedule", "REPLACE");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		CLog.e("sendingJSON", "sendingJSON " + sendingJSON);
		String url;
		// A single socket uses its own profile endpoint; several use the shared sockets/profile
		// endpoint.
		if (updateOne)
			url = netClient.BASE_URL + "/" + user.appKey + "/sockets/" + socket.socket_id + "/profile";
		else
			url = netClient.BASE_URL + "/" + user.appKey + "/sockets/profile";
		netClient.put(getActivity(), url, sendingJSON.toString(), new CustomResponseHandler(getActivity())
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				super.onSuccess(statusCode, headers, response);
				// On a normal success, bulk targets get their new state only now, since the single
				// socket was already changed. Redrawing and re-running CheckTargetPowerState then
				// flips the label. A replacing success instead reloads the whole profile through
				// ActivityMain.
				if (!conflict)
				{
					if (!updateOne)
					{
						for (Socket rosett : user.getTargetRosettsList())
						{
							rosett.state_relay = targetPowerStateEnable;
						}
					}
					adapter.notifyDataSetChanged();
					CheckTargetPowerState();
				} else
				{
					((ActivityMain) getActivity()).UpdateProfile(false);
				}
			}

			@Override
			public void onCustomFailure(JSONObject json, int statusCode)
			{
				// Undoes the optimistic single-socket change. A conflict error_code opens the
				// conflict layout, and other codes show nothing. A missing error_code or a null
				// json throws inside the try and shows the generic error toast.
				if (updateOne)
					socket.state_relay = !targetPowerStateEnable;
				try
				{
					int errorCode = json.getInt("error_code");
					if (errorCode == NetClient.CODE_CONFLICT)
					{
						conflictLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e)
				{
					Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
