package databinding

import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator

/** View binding of R.layout.activity_main, built by MainActivity from the looked-up views. */
class ActivityMainBinding(
    val root: ConstraintLayout,
    val adView: RelativeLayout,
    val appbarLayout: AppBarLayout,
    val btnNavigation: BottomNavigationView,
    val frameLayout: FragmentContainerView,
    val progressLoading: CircularProgressIndicator,
    val toolbar: MaterialToolbar
)
