/*
 * Builds the side menu as a white ListView with three fixed entries: the app name, product load
 * and export. Taps go to the host activity through NavigationDrawerCallbacks. setUp must run after
 * the fragment is attached, because it looks up the drawer view through getActivity(). Until setUp
 * runs, taps still reach the callback but nothing closes the drawer, and isDrawerOpen reports
 * false.
 */
package br.com.selretec.coletor;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Menu lateral com as seções que Principal.onSectionAttached trata: início, carga de produtos e
 * exportação.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach. The host activity must implement the interface, or the cast there throws
     * ClassCastException.
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Null until setUp; the click handler and isDrawerOpen both check for that.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer child found by id in setUp; closeDrawer and isDrawerOpen take it to say which
     * drawer is meant.
     */
    private View mFragmentContainerView;

    /**
     * Recebe a seção escolhida, na posição da lista a partir de 0.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lstSecoes = new ListView(getActivity());
        lstSecoes.setBackgroundColor(Color.WHITE);
        // The array order sets the positions sent to the callback: 0 is the home entry
        // (strNomeApp), 1 is product load and 2 is export.
        lstSecoes.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.strNomeApp), getString(R.string.strCargaProdutos), getString(R.string.strExportar)}));

        lstSecoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the section is handled, so the options menu is rebuilt
                // for the closed state.
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return lstSecoes;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // getActivity() is null before attach, so setUp cannot run earlier than that.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // O menu de opções só aparece com o menu lateral fechado (Principal.onCreateOptionsMenu).
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // invalidateOptionsMenu makes the activity rebuild its options menu each time the
                // drawer opens or closes.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    public boolean isDrawerOpen() {
        // Returns false when setUp has not run.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
