/*
 * A single eagerly created shared instance that holds references to two menu fragments. The fields
 * are public and stay null until other code assigns them.
 */
package ru.dalvito.smartsocket2.Services;

import ru.dalvito.smartsocket2.ui.fragments.FragmentMenuAdd;
import ru.dalvito.smartsocket2.ui.fragments.FragmentMenuCategory;

public class FragmentServiceManager {

    public static FragmentServiceManager instance = new FragmentServiceManager();

    private FragmentServiceManager() {
    }

    //хранит экземпляры используемых фрагментов
    public FragmentMenuCategory socketMenuFragment;
    public FragmentMenuAdd socketAddFragment;
}
