/*
 * Stand-in for junrar's old testutil.ExtractArchive, which no served junrar has.
 * It declares the listener that the main screen implements and hands the
 * extraction on to junrar 7.5.5's Junrar.extract.
 */
package com.github.junrar.testutil;

import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

import java.io.IOException;

public class ExtractArchive {
	public interface ExtractCompleteListenter {
		void extractComplete(boolean success);
	}

	public void extractArchive(String archive, String destination) {
		try {
			Junrar.extract(archive, destination);
		} catch (IOException | RarException e) {
			e.printStackTrace();
		}
	}
}
