/*
 * The app's start, with Robolectric standing in for the Android device that hosts it: starts the
 * stand-in web API (BlogApiStub) with the data file stubs/blogapi/sample.json (or the one the
 * system property blogger.data names), puts a Google account and its token on AccountManager,
 * whose Robolectric shadow stands in for the account service, points the app at the server through
 * the blogger.api setting, launches MainActivity and prints the blog names that the screen shows.
 * Run: mvn -B test -Dtest=Start
 */
package blogapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.widget.ListView;

import com.quadevia.appforblogger.MainActivity;
import com.quadevia.appforblogger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String token = "start-token";
        BlogApiStub api = new BlogApiStub(System.getProperty("blogger.data", "stubs/blogapi/sample.json"), token);
        System.setProperty("blogger.api", api.url());

        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("writer@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/blogger", token);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView blogs = main.findViewById(R.id.blog_list);
        for (int i = 0; i < 200 && blogs.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        System.out.println("Blogs on the screen:");
        for (int i = 0; blogs.getAdapter() != null && i < blogs.getAdapter().getCount(); i++) {
            System.out.println("  " + blogs.getAdapter().getItem(i));
        }
        api.stop();
    }
}
