/*
 * Builds IData pipelines with small helpers and passes them to DeploymentController and
 * SimpleDeploymentPayload. data lays alternating keys and values into a flat IData, get walks
 * nested documents by key, and string reads one string value, each destroying its cursor after
 * use. The tests check ping's failure answer, the refusal of an update lacking a VSD, and how
 * update and remove payloads map to deploy and undeploy requests.
 */
package com.zallador.pg.integration.deployment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;

/**
 * The deployment service's pipeline (IData under "med:" keys) becomes deploy and undeploy requests; malformed input
 * is answered or refused before anything is deployed.
 */
public class DeploymentControllerTest {

	private static IData data(Object... pairs) {
		// Arguments alternate key, value, key, value; integer division drops a trailing key, so
		// five arguments give two rows.
		Object[][] rows = new Object[pairs.length / 2][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Object[] {pairs[2 * i], pairs[2 * i + 1]};
		}
		return IDataFactory.create(rows);
	}

	private static IData get(IData in, String... path) {
		for (String key : path) {
			IDataCursor c = in.getCursor();
			in = IDataUtil.getIData(c, key);
			c.destroy();
		}
		return in;
	}

	private static String string(IData in, String key) {
		IDataCursor c = in.getCursor();
		// The finally block destroys the cursor after the value has been read for return.
		try {
			return IDataUtil.getString(c, key);
		} finally {
			c.destroy();
		}
	}

	@Test
	public void pingWithoutPingOrPingInputAnswersFail() {
		// Both an empty pipeline and one whose med:ping holds only an unrelated key must answer
		// FAIL, with empty targetName and version and a non-empty message.
		for (IData in : new IData[] {data(), data("med:ping", data("med:other", data()))}) {
			IData out = get(DeploymentController.ping(in), "med:pingResponse", "med:pingOutput");
			assertEquals("FAIL", string(out, "med:statusCode"));
			assertEquals("", string(out, "med:targetName"));
			assertEquals("", string(out, "med:version"));
			assertTrue(string(out, "med:statusMessage").length() > 0);
		}
	}

	@Test
	public void updateOfAServiceWithoutVsdIsRefused() {
		// Name, key and modified date are present, but med:vsdDoc is left out.
		IData service = data("med:name", "s", "med:key", "k", "med:modifiedDate", "2020-05-06T07:08:09Z");
		try {
			DeploymentController.update(data("med:update",
					data("med:serviceInfos", data("med:serviceDeployInfo", new IData[] {service}))));
			fail("a service without its VSD must not be deployed");
		} catch (ServiceException expected) {
			// The refusal arrives as a ServiceException wrapping an IllegalArgumentException.
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void updateAndRemovePayloadsBecomeRequests() throws Exception {
		byte[] jar = "jar bytes".getBytes(StandardCharsets.UTF_8);
		// The first service has a display name and Base64 jar bytes, which must decode back to the
		// same bytes. The second has neither, so its WSDL bytes stay null.
		IData first = data("med:name", "a", "med:key", "ka", "med:displayName", "A", "med:modifiedDate",
				"2020-05-06T07:08:09Z", "med:vsdDoc", "<service/>", "med:wsdlJarBytes", Base64.encodeBase64String(jar));
		IData second = data("med:name", "b", "med:key", "kb", "med:modifiedDate", "2021-01-01T00:00:00Z",
				"med:vsdDoc", "<other/>");
		SimpleDeploymentPayload payload = new SimpleDeploymentPayload(
				data("med:serviceInfos", data("med:serviceDeployInfo", new IData[] {first, second})), "med:update");
		// Copied into a list to index by position; the assertions expect the input order to be
		// kept.
		List<VirtualServiceDeployInput> deploys = new ArrayList<>(payload.getServiceDeployRequests());
		assertEquals(2, deploys.size());
		assertEquals("ka", deploys.get(0).getKey());
		assertEquals("A", deploys.get(0).getServiceDisplayName());
		// The deploy date is parsed from med:modifiedDate and checked by its year.
		assertEquals(2020, deploys.get(0).getDeployDate().getYear());
		assertEquals("<service/>", deploys.get(0).getVsdString());
		assertArrayEquals(jar, deploys.get(0).getWsdlBytes());
		assertEquals("b", deploys.get(1).getName());
		assertNull(deploys.get(1).getWsdlBytes());
		assertTrue(payload.getServiceUndeployRequests().isEmpty());

		// med:remove reads med:serviceUndeployInfo into undeploy requests and leaves the deploy
		// requests empty.
		payload = new SimpleDeploymentPayload(data("med:serviceInfos",
				data("med:serviceUndeployInfo", new IData[] {data("med:name", "a", "med:key", "ka")})), "med:remove");
		VirtualServiceUndeployInput undeploy = payload.getServiceUndeployRequests().iterator().next();
		assertEquals("a", undeploy.getName());
		assertEquals("ka", undeploy.getKey());
		assertTrue(payload.getServiceDeployRequests().isEmpty());

		try {
			// med:deploy is not an accepted request type, so the constructor throws
			// IllegalArgumentException.
			new SimpleDeploymentPayload(data(), "med:deploy");
			fail("unknown request type");
		} catch (IllegalArgumentException expected) {
		}
	}
}
