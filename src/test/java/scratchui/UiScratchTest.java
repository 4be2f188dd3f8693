package scratchui;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.soldetra.syncapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiScratchTest {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(android.os.Bundle b) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(b);
        }
    }

    @Test
    public void inflate() throws Exception {
        A a = Robolectric.buildActivity(A.class).setup().get();
        View v = LayoutInflater.from(a).inflate(R.layout.fragment_myfiles, new FrameLayout(a), false);
        butterknife.ButterKnife.Finder f = butterknife.ButterKnife.Finder.VIEW;
        for (int id : new int[]{R.id.refresh_layout, R.id.files_progress_bar, R.id.uploaded_listview, R.id.empty,
                R.id.cancel_move_button, R.id.move_here_button, R.id.cancel_upload_button, R.id.upload_here_button,
                R.id.myfiles_main_content, R.id.appbar, R.id.collapsing_toolbar, R.id.file_view_toolbar, R.id.breadcrumb_container, R.id.upload_progress_view}) {
            if (v.findViewById(id) == null && v.getId() != id) throw new AssertionError("missing " + a.getResources().getResourceEntryName(id));
        }
        System.out.println("OK myfiles " + v.findViewById(R.id.breadcrumb_container).getClass());
        LayoutInflater.from(a).inflate(R.layout.activity_learn_more, null);
        LayoutInflater.from(a).inflate(R.layout.fragment_name_device_explanation, null);
        com.soldetra.syncapp.ui.widget.CheckableImageView c = new com.soldetra.syncapp.ui.widget.CheckableImageView(a, null);
        c.toggle();
        System.out.println("OK checked " + c.isChecked());
        com.soldetra.syncapp.ui.widget.CustomSizeDrawerLayout d = new com.soldetra.syncapp.ui.widget.CustomSizeDrawerLayout(a);
        d.setDimensions(60);
        System.out.println("OK drawer");
    }
}
