/*
 * Demonstrates profile loading. It builds an inline profile text with a base_server block and a
 * dev block declared against it. It sets domain=abc as an overwritten property before loading,
 * then prints the Properties that Profiles.loadProfile returns for "dev".
 */
package io.github.eldarix.testing;

import io.github.eldarix.utils.Profiles;

import java.util.Properties;

public class Sample {
	public static void main(String[] args) throws Exception {
		String con = "\n"
				+ "testFrmk=restassured\n"
				+ "\n"
				+ "\n"
				+ "@base_server{\n"
				+ "    consulAPI==$root$/pingConsul\n"
				+ "    root==https://$host$.$domain$\n"
				+ "    plumberAlgo=asymmetric\n"
				+ "    plumberAPI==https://tokenservice.$domain$/public/mockJwtToken/$plumberAlgo$?userId=$userId$&tenantId=$tenantId$&tenantSchema=$tenantSchema$&tenantDataSource=$tenantDataSource$&immutableTenantId=$immutableTenantId$&langTag=$langTag$\n"
				+ "}\n"
				+ "\n"
				+ "@dev=base_server {\n"
				+ "    host=sample-svc\n"
				+ "    d2omain=abc\n"
				+ "}";
		Properties ov = new Properties();
		ov.setProperty("domain", "abc");
		// The overwritten properties are set before loadProfile so that they are in place when the
		// profile text is resolved.
		Profiles.setOverwrittenProps(ov);
		Properties pp = Profiles.loadProfile("dev", con, false, false);
		System.out.println(pp);
	}
}
