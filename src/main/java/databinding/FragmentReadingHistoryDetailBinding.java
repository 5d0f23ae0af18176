/*
 * Holds the views of the reading history detail screen, each looked up once by id from the given
 * root. bind() checks nothing: a view the layout lacks stays null in its field, so callers must
 * cope with nulls, and no exception reports which id was missing.
 */
package databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import code.name.tingzaobaocom.R;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Views of fragment_reading_history_detail.
 */
public final class FragmentReadingHistoryDetailBinding {
    public final ImageView clearText;
    public final CollapsingToolbarLayout collapsingToolbarLayout;
    public final TextView countText;
    /**
     * Typed as a plain View, so any widget under this id is accepted.
     */
    public final View empty;
    public final TextView emptyText;
    public final LinearProgressIndicator progressIndicator;
    public final RecyclerView recyclerView;
    public final EditText searchView;
    public final TextView titleText;
    public final MaterialToolbar toolbar;

    /**
     * Assigning every field in the constructor keeps them all final. findViewById searches the
     * whole subtree under rootView, not only its direct children.
     */
    private FragmentReadingHistoryDetailBinding(View rootView) {
        clearText = rootView.findViewById(R.id.clearText);
        collapsingToolbarLayout = rootView.findViewById(R.id.collapsingToolbarLayout);
        countText = rootView.findViewById(R.id.countText);
        empty = rootView.findViewById(R.id.empty);
        emptyText = rootView.findViewById(R.id.emptyText);
        progressIndicator = rootView.findViewById(R.id.progressIndicator);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        searchView = rootView.findViewById(R.id.searchView);
        titleText = rootView.findViewById(R.id.titleText);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    public static FragmentReadingHistoryDetailBinding bind(View rootView) {
        return new FragmentReadingHistoryDetailBinding(rootView);
    }
}
