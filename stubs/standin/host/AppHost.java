// Stand-in for the phone that runs the app: starts the company-server stand-in, then runs the app's
// launcher activity inside Robolectric, prints the screen that the user then sees and saves a PNG of it.
package standin.host;

import android.content.Intent;

import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.android.genericpassenger.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static void main(String[] args) {
        System.setProperty("http.proxyHost", System.getProperty("http.proxyHost", "127.0.0.1"));
        System.setProperty("http.proxyPort", System.getProperty("http.proxyPort", System.getProperty("esetaxi.http.port", "18080")));
        // Robolectric's native graphics (a real picture) ship for x86-64 Linux only; elsewhere the picture is blank.
        boolean x86 = System.getProperty("os.arch").matches("amd64|x86_64");
        Result result = JUnitCore.runClasses(x86 ? AppHost.class : Legacy.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class Legacy extends AppHost {
    }

    @Test
    public void run() throws Exception {
        CompanyServer server = CompanyServer.start();
        String email = System.getProperty("start.email"), password = System.getProperty("start.password");
        if (email != null && !email.isEmpty() && password != null) {
            // A passenger that signed up earlier, and the session that its last login stored on this phone.
            server.addPassenger(email, password);
            PassengerServiceImpl service = PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication());
            service.setCredentials(new Credentials(email, password, Settings.COMPANY.getRtaxi(RuntimeEnvironment.getApplication())));
            service.saveSession();
        }
        Device device = new Device();
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        String png = System.getProperty("start.png", "target/screen.png");
        device.savePng(png);
        System.out.println("Screen: " + device.current().getClass().getSimpleName());
        System.out.print(device.visibleTexts());
        System.out.println("Picture: " + png);
        server.stop();
    }
}
