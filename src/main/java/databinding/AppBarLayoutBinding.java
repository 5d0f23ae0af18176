/*
 * Binding for an AppBarLayout whose only required child is a MaterialToolbar. bind() finds the
 * toolbar by id, throws with the resource name if the toolbar is absent, and casts the root to
 * AppBarLayout. setTitle writes straight to that toolbar.
 */
package databinding;

import android.view.View;
import androidx.annotation.NonNull;
import code.name.tingzaobaocom.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

/** Binding of layout app_bar_layout. */
public final class AppBarLayoutBinding {
    @NonNull
    private final AppBarLayout rootView;

    @NonNull
    public final MaterialToolbar toolbar;

    private AppBarLayoutBinding(@NonNull AppBarLayout rootView, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
    }

    @NonNull
    public AppBarLayout getRoot() {
        return rootView;
    }

    /** Shows title in the toolbar. */
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @NonNull
    public static AppBarLayoutBinding bind(@NonNull View rootView) {
        int id = R.id.toolbar;
        MaterialToolbar toolbar = rootView.findViewById(id);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The root itself must be the AppBarLayout. AlbumsBinding passes its app_bar view here.
        return new AppBarLayoutBinding((AppBarLayout) rootView, toolbar);
    }
}
