/*
 * Shows the download list in a three-column grid backed by AdapterDownload. setAds must come
 * before the view is created, because the adapter gets the ads object when it is built, and
 * refresh() does nothing until then.
 */
package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentDlList extends Fragment {

    private AdapterDownload adapter;
    private Ads ads;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dl_list, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        // If setAds was not called yet, the adapter receives null.
        adapter = new AdapterDownload(getContext(), ads);
        // set up the RecyclerView
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        return v;
    }

    public void setAds(Ads ads){
        this.ads = ads;
    }

    public void refresh(){
        // The adapter is null until onCreateView has run.
        if(adapter !=null) {
            adapter.refresh();
        }
    }
}
