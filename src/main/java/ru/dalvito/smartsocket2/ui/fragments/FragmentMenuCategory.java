/*
 * Shows a fixed list of three socket categories and marks the one stored as current in
 * CategoriesService. checkCurrentCategory recomputes each item's selected flag from the service,
 * both when the view is built and after each click, and the adapter draws a tick for the flagged
 * item. A click first removes the add-socket fragment if the service manager holds one. It then
 * stores the category in the service and refreshes the flags. Finally it calls the activity back
 * if it implements OnItemSelectedListener and passes the item name to the profile fragment.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Services.FragmentServiceManager;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentMenuCategory extends Fragment
{
	/**
	 * Set only when the host activity implements the interface; otherwise it stays null and
	 * selectItem skips the callback.
	 */
	private OnItemSelectedListener itemSelectedListener; 
	private ListView menuCategory;
	
	/**
	 * The array order is the list order, and a clicked position indexes straight into it.
	 */
	private MenuItem[] names = {
			new MenuItem("Все розетки", CategoriesService.Category.all), 
			new MenuItem("Мастер розетки", CategoriesService.Category.master),
			new MenuItem("Слейв розетки", CategoriesService.Category.slave)};
	
	private class MenuItem
	{
		String name;
		CategoriesService.Category category;
		/**
		 * Recomputed from the service instead of the list's own choice state, and read in getView
		 * to choose the right-hand drawable.
		 */
		boolean isSelected; //выбран ли пункт, используется для отрисовки списка
		
		public MenuItem(String name, CategoriesService.Category category)
		{
			this.name = name;
			this.category = category;
		}
		
		//нужно для работы шаблона
		public String toString()
		{
			// ArrayAdapter shows each item through toString, so this name is the row text; the
			// same string is sent to the profile fragment on click.
			return name;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if ( activity instanceof OnItemSelectedListener ) 
		{
			itemSelectedListener = ( OnItemSelectedListener ) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.fragment_menu_category, null);

		menuCategory = (ListView) root.findViewById(R.id.list_view_menu_category);
		menuCategory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//чекнем, если ли избранная группа и выделим
		checkCurrentCategory();
		
		final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(getActivity(), R.layout.menu_list_item, names)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View root = super.getView(position, convertView, parent);
				TextView tvMenuCategory = (TextView) root.findViewById(R.id.tvMenuCategory);
				
				// The left drawable is always the bullet; the right one is the tick only for the
				// flagged item, and 0 clears it so a recycled row does not keep an old tick.
				tvMenuCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_category_point, 0, getItem(position).isSelected ? R.drawable.btn_selected_item : 0, 0);		
				
				return root;
			}
		};
		menuCategory.setAdapter(adapter);
		menuCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				//закроем фрагмент добавления
				 FragmentMenuAdd fragmentMenuAdd = FragmentServiceManager.instance.socketAddFragment;
				    
				  // The removal uses commitAllowingStateLoss, so it does not throw if the activity
				  // state was already saved; the reference in the service manager is left as it
				  // is.
				  if (fragmentMenuAdd != null) {
						
				        FragmentManager fragmentManagerAdd = getActivity().getSupportFragmentManager();
				        FragmentTransaction transactionAdd = fragmentManagerAdd.beginTransaction();
				        
				        transactionAdd.remove(fragmentMenuAdd);
				        transactionAdd.commitAllowingStateLoss();	

					  }
	        	 	
				 MenuItem clickedItem = names[position];
	        	 selectItem(clickedItem);
	        	 
	        	 // Needed so getView runs again and moves the tick, because only the item flags
	        	 // changed.
	        	 adapter.notifyDataSetChanged();
	      
	        	 // Передаем название текущего меню
	        	 ((ActivityMain)getActivity()).fragmentProfile.menuItemName(clickedItem.toString());
			}
		});
		
		return root;
	}
	
	//ставит выделение на пункт и дергает колбэк
	private void selectItem(MenuItem item)
	{
		//ставим избранную категорию в сервисе
		CategoriesService.getInstance().setCurrentCategory(item.category);
				
		//чекнем, если ли избранная группа и выделим
		checkCurrentCategory();
		   
		//дернем колбэк из интерфейса
		if (itemSelectedListener != null) itemSelectedListener.onSelectItem(item.category);
	}
	
	//убирает выделение с пунктов меню
	private void clearSelected()
	{
		for (MenuItem item : names) 
		{
			item.isSelected = false;
		}
	}
	
	/**
	 * Marks only the items whose category equals the service's current one; if none match, no row
	 * is marked.
	 */
	private void checkCurrentCategory()
	{
		CategoriesService.Category currentCategory = CategoriesService.getInstance().getCurrentCategory();
		
		for (MenuItem item : names) 
		{
			item.isSelected = currentCategory == item.category;
		}
	}
	
	//интерфейс, который дернет активити
	public interface OnItemSelectedListener 
	{
		/**
		 * Called after the category has been stored in CategoriesService, so the listener sees the
		 * service already updated.
		 */
		public void onSelectItem(CategoriesService.Category category);
	}
}
