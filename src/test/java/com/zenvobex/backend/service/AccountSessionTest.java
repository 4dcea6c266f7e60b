/*
 * Checks the session lifecycle of PassengerServiceImpl: login keeps the server's answer,
 * saveSession stores it with the credentials and picture, restoreSession rebuilds them after the
 * in-memory copies are nulled, and clearSession removes them. The steps must run in this order
 * (login, save, null, restore, then clear and restore again) for each restored value to prove it
 * came from storage.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;

import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Credentials;

import org.junit.Test;

import static org.junit.Assert.*;

public class AccountSessionTest extends AppTest {
    @Test
    public void loginKeepsTheAnswerAndTheStoredSessionRestoresUntilCleared() {
        // nanoTime makes the email unique, so the server account is new on every run.
        String email = "session." + System.nanoTime() + "@example.com";
        server.addPassenger(email, "secret1");
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
        UserProtocol.SessionIDResponse r = service.login(new Credentials(email, "secret1", Settings.COMPANY.getRtaxi(app())), null);
        // The picture is set after login, so only saveSession can carry it into the restored
        // credentials, where its width of 20 is checked.
        service.credentials().setPicture(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        service.saveSession();
        // Nulling the in-memory credentials and settings forces every asserted value to come from
        // what saveSession stored.
        service.setCredentials(null);
        service.setSettings(null);

        service.restoreSession();
        Credentials c = service.credentials();
        assertEquals(r.token, service.session().token);
        assertEquals(email, c.getEmail());
        assertEquals("secret1", c.getPassword());
        assertEquals(r.id, c.getId());
        assertEquals(r.rtaxiId, c.getRtaxiId());
        assertEquals(r.currency, c.currency);
        assertEquals(r.time_zone, c.timeZone);
        assertEquals(r.country_code, c.countryCode);
        assertEquals(r.isFareCalculatorActive, c.isFareCalculatorActive);
        assertEquals(r.firstName, c.getFirstName());
        assertEquals(r.firstName, service.settings().firstName);
        assertEquals(20, c.getPicture().getWidth());

        // After clearing, a restore leaves no session or credentials, and settings still exist but
        // without a first name.
        service.clearSession();
        service.restoreSession();
        assertNull(service.session());
        assertNull(service.credentials());
        assertNull(service.settings().firstName);
    }
}
