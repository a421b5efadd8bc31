/*
 * Tests the aliases controller from AliasesBeanHelpher: update requests missing a name or alias
 * types, a null request, and round-tripping each alias kind through a DOM Document. Before every
 * test, clean() empties the controller and both alias managers, then asserts that no simple or
 * endpoint aliases remain, so each test starts from an empty store. Fixtures and helpers such as
 * createSimpleAliasUpdateRequest, checkResponse and checkAliases are inherited from the base
 * class.
 */
package com.zallador.pg.aliases;

import com.zallador.pg.aliases.securealias.AuthenticationTypes;
import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.config.OrderedJunitTestRunner;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.SimpleAliasUpdateRequest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;

@RunWith ( OrderedJunitTestRunner.class )
public class AliasesDeploymentManagerHybridTestSuite extends BaseAliasesDeploymentSupport
{
	@BeforeClass
	public static void init() throws Exception
	{
		// The configuration resource path goes to the inherited init overload once for the whole
		// class, before any @Before method runs.
		init("/aliases/beans/pg-config.xml");
	}
	
	@Before
	public void clean()
	{
		AliasesBeanHelpher.getAliasesController().clean();
		AliasesBeanHelpher.getSimpleAliasesManager().clean();
		AliasesBeanHelpher.getEndpointAliasesManager().clean();
		
		// The zero counts check that the cleanup worked, so a leftover alias fails here instead of
		// in a later assertion.
		checkAliases(0, AliasTypes.SIMPLE_ALIAS);
		checkAliases(0, AliasTypes.ENDPOINT_ALIAS);
	}
	
	@Test
	public void test01_testNameNotPresentInUpdate()
	{
		clean();
		
		SimpleAliasUpdateRequest aliasUpdateRequest = createSimpleAliasUpdateRequest(ALIAS_1_NAME, ALIAS_1_DESCRIPTION, ALIAS_1_VALUE, ALIAS_1_KEY);
		// Only the name is cleared, so a rejected update can be traced to that one field.
		aliasUpdateRequest.setName(null);
		
		AliasUpdateResponse updateAliases = AliasesBeanHelpher.getAliasesController().updateAliases(aliasUpdateRequest, false);
		
		// Passing false expects the update for ALIAS_1_KEY to be reported as unsuccessful, and the
		// count check confirms nothing was stored.
		checkResponse(updateAliases, ALIAS_1_KEY, false);
		checkAliases(0, AliasTypes.SIMPLE_ALIAS);
	}
	
	@Test
	public void test02_testNullUpdateInput()
	{
		AliasUpdateResponse updateAliases = AliasesBeanHelpher.getAliasesController().updateAliases(null, false);
		// A null request yields no response object at all, not a response that reports failure.
		Assert.assertNull("Null reponse expected as the request is null", updateAliases);
	}
	
	@Test
	public void test03_testTypeInUpdate()
	{
		clean();
		SimpleAliasUpdateRequest aliasUpdateRequest = createSimpleAliasUpdateRequest(ALIAS_1_NAME, ALIAS_1_DESCRIPTION, ALIAS_1_VALUE, ALIAS_1_KEY);
		// Same check as test01, but the missing field is the alias types instead of the name.
		aliasUpdateRequest.setAliasTypes(null);
		AliasUpdateResponse updateAliases = AliasesBeanHelpher.getAliasesController().updateAliases(aliasUpdateRequest, false);
		
		checkResponse(updateAliases, ALIAS_1_KEY, false);
		checkAliases(0, AliasTypes.SIMPLE_ALIAS);
	}
	
	@Test
	public void test04_testAliasToDocumentConversion()
	{
		clean();
		
		SecureAlias alias = createSecureAlias(STC1_Name, STC1_Description, STC1_Key, AuthenticationTypes.HTTP_AUTH, STC1_SECUREString, STC1_Username, STC1_Domain);
		
		Document aliasToDoc = AliasesBeanHelpher.getAliasesController().aliasToDoc(alias);
		
		Assert.assertNotNull("The Document is null", aliasToDoc);
		// The first child of the Document is its root element, whose name identifies the alias
		// kind: "secureAlias" here, "alias" and "endpointAlias" below.
		Assert.assertEquals("The Document is not valid", "secureAlias", aliasToDoc.getFirstChild().getNodeName());
		
		AbstractAlias docToAlias = AliasesBeanHelpher.getAliasesController().docToAlias(aliasToDoc);
		
		Assert.assertTrue("Inexpected type", docToAlias instanceof SecureAlias);
		SecureAlias aliasFromDoc = (SecureAlias)docToAlias;
		// Comparing the secure string shows that the subtype's own field survives the round trip,
		// not only the shared fields.
		Assert.assertEquals("Unexpected Secure string", STC1_SECUREString, aliasFromDoc.getSecureString());
		
		Alias simplealias = createAlias(ALIAS_1_NAME, ALIAS_1_DESCRIPTION, ALIAS_1_VALUE, ALIAS_1_KEY);
		
		Document simplealiasToDoc = AliasesBeanHelpher.getAliasesController().aliasToDoc(simplealias);
		
		Assert.assertNotNull("The Document is null", simplealiasToDoc);
		Assert.assertEquals("The Document is not valid", "alias", simplealiasToDoc.getFirstChild().getNodeName());
		
		AbstractAlias docToSimpleAlias = AliasesBeanHelpher.getAliasesController().docToAlias(simplealiasToDoc);
		
		Assert.assertTrue("Inexpected type", docToSimpleAlias instanceof Alias);
		Alias saliasFromDoc = (Alias)docToSimpleAlias;
		Assert.assertEquals("Unexpected value string", ALIAS_1_VALUE, saliasFromDoc.getValue());

		// The four trailing nulls leave the optional endpoint fields unset, and only the
		// connection timeout is compared after the round trip.
		EndpointAlias epalias = createEndpointAlias(TC1_Name, TC1_Description, TC1_EpValue, TC1_Key, TC1_ConnTimeout, TC1_ReadTimeout, null, null, null, null);
		
		Document epaliasToDoc = AliasesBeanHelpher.getAliasesController().aliasToDoc(epalias);
		
		Assert.assertNotNull("The Document is null", epaliasToDoc);
		Assert.assertEquals("The Document is not valid", "endpointAlias", epaliasToDoc.getFirstChild().getNodeName());
		
		AbstractAlias docToEPAlias = AliasesBeanHelpher.getAliasesController().docToAlias(epaliasToDoc);
		
		Assert.assertTrue("Inexpected type", docToEPAlias instanceof EndpointAlias);
		EndpointAlias epaliasFromDoc = (EndpointAlias)docToEPAlias;
		Assert.assertEquals("Unexpected Connection timeout ", TC1_ConnTimeout, epaliasFromDoc.getConnectionTimeout());
		
	}
}
