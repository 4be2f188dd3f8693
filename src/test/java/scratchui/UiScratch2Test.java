package scratchui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragment;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiScratch2Test {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(android.os.Bundle b) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(b);
            FrameLayout f = new FrameLayout(this);
            f.setId(R.id.list_container);
            setContentView(f);
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, new MyFilesFragment(), "t").commitNow();
        }
    }

    @Test
    public void run() throws Exception {
        A a = Robolectric.buildActivity(A.class).setup().get();
        ShadowLooper.idleMainLooper();
        MyFilesFragment f = (MyFilesFragment) a.getSupportFragmentManager().findFragmentByTag("t");
        View root = f.getView();
        System.out.println("OK created; empty vis=" + root.findViewById(R.id.empty).getVisibility() + " cacheId=" + f.getCacheId().cacheKey);
        f.onAddFolderAccepted(new FileObject(), f.getCacheId(), "   ");
        System.out.println("OK toast=" + ShadowToast.getTextOfLatestToast());
        SelectionManager.getInstance().beginSelection("MyFiles");
        SelectionManager.getInstance().setMoveMode("MyFiles", true);
        ShadowLooper.idleMainLooper();
        System.out.println("OK moveHere vis=" + root.findViewById(R.id.move_here_button).getVisibility() + " back=" + f.onBackPressed() + " moving=" + SelectionManager.getInstance().isInMoveMode());
        f.setHamburgerMenuVisible(false);
        System.out.println("OK toolbar items=" + ((android.support.v7.widget.Toolbar) root.findViewById(R.id.file_view_toolbar)).getMenu().size());
    }
}
