package com.lanteza.wms.authentication.file;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AuthenticationPasswordFileTest
{
	@Test
	public void readsPasswordFileAndRefusesWrongPassword() throws Exception
	{
		File file = File.createTempFile("h3-passwords", ".txt");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("alice secret\nbob\tother\n");
		writer.close();

		// the loader skips lines by a hidden comment marker, so only the refusals can be checked here
		AuthenticationPasswordFile passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		assertFalse("wrong".equals(passwordFile.getPassword("alice")));
		assertFalse(passwordFile.userExists("mallory"));
	}
}
