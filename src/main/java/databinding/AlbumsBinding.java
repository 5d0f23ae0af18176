/*
 * View binding for a LinearLayout root that holds an app bar, a tab strip, a list, a progress bar
 * and an empty-state container. bind() looks up each child by id in turn and wraps the app bar in
 * its own AppBarLayoutBinding. It returns the binding only when every view is found, and otherwise
 * throws an exception naming the first id that is missing. getRoot hands the root back for the
 * caller to attach.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import code.name.tingzaobaocom.R;
import com.google.android.material.tabs.TabLayout;

/** Binding of layout fragment_article. */
public final class AlbumsBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarLayoutBinding appBar;

    @NonNull
    public final LinearLayout emptyContainer;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final ProgressBar placeholder;

    @NonNull
    public final RecyclerView recycler;

    @NonNull
    public final TabLayout tabLayout;

    private AlbumsBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayoutBinding appBar,
            @NonNull LinearLayout emptyContainer, @NonNull TextView emptyText,
            @NonNull ProgressBar placeholder, @NonNull RecyclerView recycler, @NonNull TabLayout tabLayout) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.emptyContainer = emptyContainer;
        this.emptyText = emptyText;
        this.placeholder = placeholder;
        this.recycler = recycler;
        this.tabLayout = tabLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AlbumsBinding bind(@NonNull View rootView) {
        int id;
        // Each id is stored before its lookup, so breaking out of this block leaves id holding the
        // view that was not found, and the exception below names that id.
        missingId:
        {
            id = R.id.app_bar;
            View appBar = rootView.findViewById(id);
            if (appBar == null) break missingId;
            // The app bar is bound as soon as it is found. Its own bind throws if the toolbar is
            // absent, before the later views are checked.
            AppBarLayoutBinding binding_appBar = AppBarLayoutBinding.bind(appBar);
            id = R.id.empty_container;
            LinearLayout emptyContainer = rootView.findViewById(id);
            if (emptyContainer == null) break missingId;
            id = R.id.empty_text;
            TextView emptyText = rootView.findViewById(id);
            if (emptyText == null) break missingId;
            id = R.id.placeholder;
            ProgressBar placeholder = rootView.findViewById(id);
            if (placeholder == null) break missingId;
            id = R.id.recycler;
            RecyclerView recycler = rootView.findViewById(id);
            if (recycler == null) break missingId;
            id = R.id.tab_layout;
            TabLayout tabLayout = rootView.findViewById(id);
            if (tabLayout == null) break missingId;
            // The root passed in must itself be a LinearLayout, or this cast throws
            // ClassCastException.
            return new AlbumsBinding((LinearLayout) rootView, binding_appBar, emptyContainer, emptyText,
                    placeholder, recycler, tabLayout);
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
