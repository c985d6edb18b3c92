package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblerTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so out.txt never
	 * carries over between tests
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	//Writes a source file to the temporary folder and gives its path
	private String source(String name, String text) throws IOException {
		File file = new File(dir.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	//Runs the assembler as a command line would and gives the lines of its output file
	private List<String> run(String... args) throws IOException {
		// The output is read only after main returns, so main must have fully written the file by
		// then
		Assembler.main(args);
		return Files.readAllLines(new File(out()).toPath());
	}

	private String out() {
		return new File(dir.getRoot(), "out.txt").getPath();
	}

	@Test
	public void binaryIsTheDefault() throws IOException {
		String in = source("my-hello.s", "add\npush -1\n");
		// In push -1 the low byte 11111111 holds -1 in two's complement
		assertEquals(Arrays.asList("0000000100000000", "1000000011111111"), run("-i", in, "-o", out()));
	}

	@Test
	public void hexJumpsToLabelsAcrossFiles() throws IOException {
		String first = source("a.s", "top: push 5\njeq done\ncall fn\nj top\n");
		String second = source("b.s", "fn: add\ndone: out\n");
		// Labels in b.s follow the four words of a.s, so fn is at 4 and done at 5; each jump word
		// holds target minus address minus one, e.g. j top at 3 gives 0-3-1=-4, which is FFC in
		// the low twelve bits
		assertEquals(Arrays.asList("8005", "C003", "F001", "EFFC", "0100", "2500"),
				run("--input", first, second, "--output", out(), "--hex"));
	}

	@Test
	public void readableListsAddressWordLineAndComment() throws IOException {
		String in = source("prog.s", "// header\nstart:\npush 5 // five\n\nsub\n");
		// Comment-only, label-only and blank lines emit no word, so sub lands at address 0001
		assertEquals(Arrays.asList("[0000] 8005\tpush 5// five", "[0001] 0200\tsub"), run("-i", in, "-o", out(), "-r"));
	}

	@Test
	public void memoryEndsWithZeroWord() throws IOException {
		String in = source("prog.s", "add\n");
		// With -m a zero word follows the program's last word
		assertEquals(Arrays.asList("0000000100000000", "0000000000000000"), run("-i", in, "-o", out(), "-m"));
	}

	@Test
	public void unknownInstructionIsRefused() throws IOException {
		String in = source("prog.s", "add\nfoo 1\n");
		RuntimeException e = assertThrows(RuntimeException.class, () -> run("-i", in, "-o", out()));
		// Pins the exact message, including the unknown mnemonic
		assertEquals("Invalid Instruction: foo", e.getMessage());
	}
}
