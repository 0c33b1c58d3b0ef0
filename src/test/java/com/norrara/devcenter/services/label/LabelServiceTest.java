package com.norrara.devcenter.services.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norrara.devcenter.services.core.ServiceException;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LabelServiceStandIn;

public class LabelServiceTest {
	private static Endpoint endpoint;

	@BeforeClass
	public static void publish() {
		// the port that stubs/resources/META-INF/jax-ws-catalog.xml points the WSDL address at
		endpoint = LabelServiceStandIn.publish(18180, "label-user", "label-password");
	}

	@AfterClass
	public static void stop() {
		endpoint.stop();
	}

	@Test
	public void getsAZplLabelForADocument() throws Exception {
		String zpl = new LabelService("label-user", "label-password")
				.GetLabelZpl("<shipment><to>Ann Lee</to><carton>C-17</carton></shipment>", "uid-1");

		// The root shipment has no text of its own, so only to and carton become fields, at 50 and
		// 100 dots down.
		assertEquals("^XA\n^FO50,50^FDAnn Lee^FS\n^FO50,100^FDC-17^FS\n^XZ", zpl);
	}

	@Test
	public void anErrorStatusThrowsWithItsMessageAndValidationErrors() {
		try {
			// An empty labelUID passes the credential check but fails the next one, which gives an
			// error status with one validation error.
			new LabelService("label-user", "label-password").GetLabelZpl("<shipment/>", "");
			fail("no ServiceException");
		} catch (ServiceException e) {
			assertEquals("Label Service error. \nThe label request is not valid\nlabelUID is empty", e.getMessage());
		}
	}
}
