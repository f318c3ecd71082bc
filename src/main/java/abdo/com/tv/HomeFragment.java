package abdo.com.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab: the grid of channel packages. A package opens ChannelsActivity with its channels.
 */
public class HomeFragment extends Fragment {

    private final List<PackageItem> packages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridPackages = (GridView) inflater.inflate(R.layout.fragment_home, container, false);

        PackageAdapter adapter = new PackageAdapter(requireContext(), packages, true, packageItem -> {
            Intent intent = new Intent(requireContext(), ChannelsActivity.class);
            intent.putExtra("category_id", packageItem.getId());
            intent.putExtra("category_name", packageItem.getName());
            startActivity(intent);
        });
        gridPackages.setAdapter(adapter);

        // Fetched on a worker thread; the list changes only on the UI thread.
        new Thread(() -> {
            List<PackageItem> fetched = JsonHelper.fetchPackages();
            gridPackages.post(() -> {
                packages.clear();
                packages.addAll(fetched);
                adapter.notifyDataSetChanged();
            });
        }).start();

        return gridPackages;
    }
}
