/*
 * Checks AppDeleteVerify against files TestHost writes: a list of preinstalled packages, a tvinfo
 * file naming the operator, and an ottmodel file mapping operators to packages; tearDown deletes
 * them after each test.
 */
package com.syvovio.appsecurity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvovio.dmt.server.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDeleteVerifyTest {

	@After
	public void tearDown() {
		TestHost.removeFiles();
	}

	@Test
	public void preinstalledPackagesAreKeptUnlessAnotherOperatorsModelFreesThem() throws Exception {
		Application app = TestHost.reset();
		TestHost.writeFile("/perm/preapp/packages", "com.tv.video\ncom.tv.music\ncom.tv.shop\n");
		TestHost.writeFile("/tmp/tvinfo", "model=55Q2R\nnetvideo=operatorA\n");
		// Parsing must get past the # line, the blank line and the spaces around operatorB. The
		// tvinfo operator is operatorA, so its package gives true, operatorB's package false, a
		// preinstalled package on no line true, and a package outside the list false.
		TestHost.writeFile("/perm/preapp/ottmodel", "# operator: {package:name}\n\n"
				+ "operatorA: {com.tv.video:Video}\n  operatorB : {com.tv.music:Music}{com.tv.extra:Extra}\n");
		AppDeleteVerify verify = new AppDeleteVerify(app);

		assertTrue(verify.getDeleteAllowStatus("com.tv.video"));
		assertFalse(verify.getDeleteAllowStatus("com.tv.music"));
		assertTrue(verify.getDeleteAllowStatus("com.tv.shop"));
		assertFalse(verify.getDeleteAllowStatus("com.other.app"));
	}

	@Test
	public void missingFilesProtectNothingAndWithoutAnOperatorEveryModelFrees() throws Exception {
		Application app = TestHost.reset();
		// With none of the files present, a package gives false.
		assertFalse(new AppDeleteVerify(app).getDeleteAllowStatus("com.tv.video"));

		TestHost.reset();
		TestHost.writeFile("/perm/preapp/packages", "com.tv.video\ncom.tv.shop\n");
		// Without tvinfo there is no operator: the package named under operatorA gives false,
		// while com.tv.shop, on no line, gives true.
		TestHost.writeFile("/perm/preapp/ottmodel", "operatorA: {com.tv.video:Video}\n");
		AppDeleteVerify verify = new AppDeleteVerify(app);
		assertFalse(verify.getDeleteAllowStatus("com.tv.video"));
		assertTrue(verify.getDeleteAllowStatus("com.tv.shop"));
	}
}
