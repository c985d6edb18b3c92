/*
 * A two-pass assembler for 16-bit instruction words. main reads a format flag, takes the input
 * files listed after -i up to the next flag, and takes the output file named after -o. compile
 * then reads the inputs in order, strips comments and records each label's address in a shared
 * map. assemble encodes every line through decode, so labels defined later in the source can still
 * be resolved. Each word is written as binary, hex, or a readable listing, and the memory format
 * is binary with a zero word appended.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class Assembler {

	public static void main(String[] args) throws IOException {
		
		//Create Command Line String
		OutputType outputType = OutputType.BINARY;
		// The leading space, plus a space after each argument, lets the flag checks below match
		// whole arguments: args ["-h","x"] give " -h x ".
		StringBuilder cmd = new StringBuilder(" ");
		for(int i = 0; i < args.length; i ++) {
			cmd.append(args[i]).append(" ");
		}
		String cmdLine = cmd.toString();
		
		//See if an output type flag is used, as a whole argument and not part of a path
		if(cmdLine.contains(" -h ") || cmdLine.contains(" --hex ")) {
			outputType = OutputType.HEX;
		
		} else if(cmdLine.contains(" -r ") || cmdLine.contains(" --readable ")) {
			outputType = OutputType.READABLE;
			
		} else if(cmdLine.contains(" -m ") || cmdLine.contains(" --memory ")) {
			outputType = OutputType.MEMORY;
		}
		
		//Get input files and output file
		boolean areInFiles = false;
		ArrayList<File> infiles = new ArrayList<File>();
		File outFile = null;
		for(int i = 0; i < args.length; i ++) {
			String arg = args[i];
			
			//Looking for output
			if(arg.equals("-o") || arg.equals("--output")) {
				// The argument after -o is consumed as the path; if -o is the last argument,
				// args[++i] throws ArrayIndexOutOfBoundsException.
				outFile = new File(args[++i]);
			} 
			// A flag begins with a dash and ends the input list; a path with a dash in it does not.
			if(arg.startsWith("-")) {
				areInFiles = false;
			}
			
			// This runs before the -i test below, so the -i argument itself is never added as a
			// file.
			if(areInFiles) {
				infiles.add(new File(arg.replace("\\", "/")));
			}
			
			if(arg.contains("-i") || arg.contains("--input")) {
				areInFiles = true;
			}
		}
		
		//Compile Code
		HashMap<String,Short> labels = new HashMap<String,Short>();
		ArrayList<CodeLine> code = compile(labels, infiles);
		
		//Assemble Code
		assemble(outFile, outputType, code, labels);
		
	}
	
	private static ArrayList<CodeLine> compile(HashMap<String,Short> labels, ArrayList<File> inputs) throws IOException {
		ArrayList<CodeLine> code = new ArrayList<CodeLine>(); //List of code lines to compile
		String line = "";
		String validLine = "";
		// The address counter is not reset per file, so addresses continue across all inputs in
		// order.
		short pc = 0x0000;
		for(File in : inputs) {
			BufferedReader br = new BufferedReader(new FileReader(in));
			while((line = br.readLine()) != null) {
				validLine = line.trim();
				String comment = "";
				
				//Check for Comments
				if(line.contains("//")) {
					validLine = line.substring(0,line.indexOf("//")).trim();
					// The comment keeps its "//" prefix so the readable listing shows it as
					// written.
					comment = line.substring(line.indexOf("//")).trim();
				}
				
				//Check for blank lines
				if(validLine.isEmpty()) {
					continue;
				}
				//Split for Labels and Instructions
				String instruction = validLine;
				// Text before the first colon is the label, bound to the current pc. A label alone
				// on a line takes the address of the next instruction because pc only advances for
				// instructions. A repeated label keeps the last address.
				if(validLine.contains(":")) {
					//Process label
					String label = validLine.substring(0, validLine.indexOf(":"));
					labels.put(label, pc);
					instruction = validLine.substring(validLine.indexOf(":")+1).trim();
				}
				
				//Add valid instructions
				if(!instruction.isEmpty()) {
					code.add(new CodeLine(pc, instruction, comment));
					pc ++;
				}
			}
			br.close();
		}
		
		return code;
	}
	
	private static void assemble(File outFile, OutputType type, ArrayList<CodeLine> code, HashMap<String,Short> labels) throws IOException {

		PrintWriter pw = new PrintWriter(outFile);
		
		for(CodeLine l : code) {
			pw.println(decode(type, l, labels));
		}
		
		if(type == OutputType.MEMORY) {
			// The memory format ends with one all-zero word after the program.
			pw.println("0000000000000000");
		}
		
		pw.close();
	}
	
	private static String decode(OutputType type, CodeLine line, HashMap<String,Short> labels) {
		StringBuilder output = new StringBuilder();
		// Splitting on whitespace puts the mnemonic in inst[0] and any operand in inst[1].
		String[] inst = line.instruction.split("\\s+");
		
		//Determine operation
		String opcode = inst[0];
		short immediate = 0x0;
		switch(opcode){
		case "add":
			output.append("0100");
			break;
		case "sub":
			output.append("0200");
			break;
		case "and":
			output.append("0300");
			break;
		case "or":
			output.append("0400");
			break;
		case "slt":
			output.append("0500");
			break;
		case "band":
			output.append("0600");
			break;
		case "bor":
			output.append("0700");
			break;
		case "bnor":
			output.append("0800");
			break;
		case "bxor":
			output.append("0900");
			break;
		case "load":
			output.append("1100");
			break;
		case "store":
			output.append("1200");
			break;
		case "tor":
			output.append("1300");
			break;
		case "fromr":
			output.append("1400");
			break;
		case "push":
			output.append("80");
			// The two opcode digits and the operand's low byte survive the trim below. 5 gives
			// "8005" and -1 gives "80FF".
			String imm = String.format("%02X", Integer.parseInt(inst[1]));
			output.append(imm);
			while(output.length() > 4) {
				output.deleteCharAt(2);
			}
			break;
		case "pushu":
			output.append("81");
			imm = String.format("%02X", Integer.parseInt(inst[1]));
			output.append(imm);
			while(output.length() > 4) {
				output.deleteCharAt(2);
			}
			break;
		case "sll":
			output.append("8A");
			imm = String.format("%02X", Integer.parseInt(inst[1]));
			output.append(imm);
			while(output.length() > 4) {
				output.deleteCharAt(2);
			}
			break;
		case "srl": 
			output.append("8B");
			imm = String.format("%02X", Integer.parseInt(inst[1]));
			output.append(imm);
			while(output.length() > 4) {
				output.deleteCharAt(2);
			}
			break;
		case "sra":
			output.append("8C");
			imm = String.format("%02X", Integer.parseInt(inst[1]));
			output.append(imm);
			while(output.length() > 4) {
				output.deleteCharAt(2);
			}
			break;
		case "dup":
			output.append("2200");
			break;
		case "burn":
			output.append("2100");
			break;
		case "over":
			output.append("2300");
			break;
		case "swap":
			output.append("2400");
			break;
		case "out":
			output.append("2500");
			break;
		case "in":
			output.append("2600");
			break;
		case "jeq":
			output.append("C");
			// The offset is counted from the following instruction. A label at 0x10 used at
			// address 5 gives 16-6=10, so the word is "C00A". A label at 2 gives -4, which formats
			// as the short "FFFC", becomes "CFFFC", and is cut to "CFFC", leaving a 12-bit offset.
			// An unknown label makes get return null, and unboxing it throws NullPointerException.
			immediate = (short) (labels.get(inst[1]) - (line.address + 1));
			String imm2 = String.format("%03X", immediate);
			output.append(imm2);
			if(output.length() > 4) {
				output.deleteCharAt(1);
			}
			break;
		case "jneq":
			output.append("D");
			immediate = (short) (labels.get(inst[1]) - (line.address + 1));
			imm2 = String.format("%03X", immediate);
			output.append(imm2);
			if(output.length() > 4) {
				output.deleteCharAt(1);
			}
			break;
		case "call":
			output.append("F");
			immediate = (short) (labels.get(inst[1].trim()) - (line.address + 1));
			imm2 = String.format("%03X", immediate);
			output.append(imm2);
			if(output.length() > 4) {
				output.deleteCharAt(1);
			}
			break;
		case "j":
			output.append("E");
			immediate = (short) (labels.get(inst[1].trim()) - (line.address + 1));
			imm2 = String.format("%03X", immediate);
			output.append(imm2);
			if(output.length() > 4) {
				output.deleteCharAt(1);
			}
			break;
		case "ja":
			output.append("3100");
			break;
		default:
			throw new AssemblerException("Invalid Instruction: " + opcode);
		}
		
		//Apply Output Type Formatting
		switch(type) {
		case BINARY:
		case MEMORY:
			// The hex word is parsed as base 16 and rewritten in base 2, then left-padded with
			// zeros to 16 digits: "0100" becomes "100000000", then "0000000100000000".
			String binary = new BigInteger(output.toString(), 16).toString(2);
			output.replace(0, output.length(), String.format("%16s", binary).replace(' ', '0'));
			break;
		case HEX:
			break;
		case READABLE:
			// A readable line looks like "[0005] 8005\tpush 5// note", with the comment appended
			// directly after the instruction text.
			String address = "[" + String.format("%04X", line.address) + "] ";
			output.insert(0, address);
			output.append("\t").append(line.instruction()).append(line.comment());
			break;
		default:
			break;
		
		}
		
		return output.toString();
	}

	/**
	 * Being unchecked, it lets decode reject an unknown mnemonic without a throws clause; nothing
	 * catches it, so it ends main.
	 */
	private static class AssemblerException extends RuntimeException{

		private static final long serialVersionUID = 8593841283667100090L;

		public AssemblerException(String problem) {
			super(problem);
		}
		
	}

	/**
	 * One assembled instruction: its word address, the text after any label, and its trailing
	 * comment, which may be empty.
	 */
	private static class CodeLine{
		private final short address;
		private final String instruction;
		private final String comment;
		
		public CodeLine(short addr, String inst, String comment) {
			address = addr;
			instruction = inst;
			this.comment = comment;
		}
		
		public short address() {
			return address;
		}
		
		public String instruction() {
			return instruction;
		}
		
		public String comment() {
			return comment;
		}
	}

	/**
	 * Selects how decode renders each word and whether assemble appends the trailing zero word.
	 */
	private enum OutputType{
		BINARY,HEX,MEMORY,READABLE;
	}
}
