package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.activate;
import static org.junit.Assert.assertEquals;

import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {

	@Test
	public void registrationAndTheActivationLinkValidateTheDevice() {
		MenuView menu = activate("4165550101");
		assertEquals("Alice Martin", DeviceRegistrationInfo.getUserName());
	}
}
