package scratchui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragment;
import com.soldetra.syncapp.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UiScratch3Test {
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start(Files.createTempDirectory("ui-home").toFile());
        server.pointAppAt();
        server.addUser("u@example.com", "pw", "U", true, false);
        server.put("a.txt", "hello".getBytes());
        server.mkdirs("Docs");
        server.put("Docs/b.txt", "b".getBytes());
    }

    public static class A extends com.trello.rxlifecycle.components.support.RxAppCompatActivity implements com.soldetra.syncapp.task.ForegroundFileOperationWorker.ForegroundFileOperationWorkerDelegate {
        com.soldetra.syncapp.util.ScopedBus bus = new com.soldetra.syncapp.util.ScopedBus();
        public com.soldetra.syncapp.util.FileSelector getFileSelector() { return null; }
        @Override protected void onResume() { super.onResume(); bus.resumed(); }
        @Override protected void onCreate(android.os.Bundle b) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(b);
            new com.soldetra.syncapp.task.ForegroundFileOperationWorker("t", this, bus, this);
            FrameLayout f = new FrameLayout(this);
            f.setId(R.id.list_container);
            setContentView(f);
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, new MyFilesFragment(), "t").commitNow();
        }
    }

    interface MyFilesFragmentAccess {}
    static FileObject currentDir(MyFilesFragment f) throws Exception { java.lang.reflect.Method m = MyFilesFragment.class.getDeclaredMethod("currentDir"); m.setAccessible(true); return (FileObject) m.invoke(f); }
    static void waitFor(RecyclerView rv, int n) throws Exception {
        for (int i = 0; i < 200 && (rv.getAdapter().getItemCount() != n); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String token = SMAccountManager.get().authenticateUser("u@example.com", "pw").toBlocking().first();
        SMAccountManager.get().saveAuthToken(token);
        A a = Robolectric.buildActivity(A.class).setup().get();
        MyFilesFragment f = (MyFilesFragment) a.getSupportFragmentManager().findFragmentByTag("t");
        RecyclerView rv = f.getView().findViewById(R.id.uploaded_listview);
        waitFor(rv, 2);
        System.out.println("OK home count=" + rv.getAdapter().getItemCount());
        f.browseToPath(0);
        waitFor(rv, 1);
        System.out.println("OK docs count=" + rv.getAdapter().getItemCount() + " key=" + f.getCacheId().cacheKey);
        f.onBackPressed();
        waitFor(rv, 2);
        System.out.println("OK back count=" + rv.getAdapter().getItemCount());
        f.onAddFolderAccepted(currentDir(f), f.getCacheId(), " Docs ");
        System.out.println("OK clash toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        f.onAddFolderAccepted(currentDir(f), f.getCacheId(), "New");
        waitFor(rv, 3);
        System.out.println("OK after mkdir count=" + rv.getAdapter().getItemCount() + " server=" + server.list(""));
        FileObject file = null;
        for (int i = 0; i < 3; i++) { FileObject o = (FileObject) ((com.soldetra.syncapp.ui.filebrowser.MyFilesFragmentRecyclerViewAdapter) rv.getAdapter()).getItem(i); if (o.getName().equals("a.txt")) file = o; }
        f.getFileSelector().startSelecting();
        f.getFileSelector().setSelected(file);
        f.getFileSelector().onMoveClick();
        f.browseToPath(0);
        waitFor(rv, 1);
        f.getView().findViewById(R.id.move_here_button).performClick();
        waitFor(rv, 2);
        System.out.println("OK after move docs=" + server.list("Docs") + " home=" + server.list("") + " rows=" + rv.getAdapter().getItemCount());
    }
}
