package com.quatator.utils;

/**
 * Parses a command line of arguments <code>-name [value]</code> against the expected arguments.
 */
public class CommandLineParser {

	private final CommandLineArgument[] arguments;

	/** @param arguments the expected arguments */
	public CommandLineParser(CommandLineArgument[] arguments) {
		this.arguments = arguments.clone();
	}

	/**
	 * Marks the given arguments present and records their values. A value is the token after the
	 * name unless that token starts with '-'.
	 * @param args the command line
	 * @throws CommandLineParsingException on a token that is not an expected "-name", or a name given twice
	 */
	public void parse(String[] args) throws CommandLineParsingException {
		int ix = 0;
		while (ix < args.length) {
			String token = args[ix++];
			if (!token.startsWith("-") || token.length() < 2) {
				throw new CommandLineParsingException("Unexpected command line value '" + token + "'");
			}
			CommandLineArgument argument = find(token.substring(1));
			if (argument.isPresent()) {
				throw new CommandLineParsingException("Command line argument '" + token + "' given twice");
			}
			String value = null;
			if (ix < args.length && !args[ix].startsWith("-")) {
				value = args[ix++];
			}
			argument.setPresent(value);
		}
	}

	private CommandLineArgument find(String name) throws CommandLineParsingException {
		for (CommandLineArgument argument : arguments) {
			if (argument.getName().equals(name)) {
				return argument;
			}
		}
		throw new CommandLineParsingException("Unknown command line argument '-" + name + "'");
	}

	/**
	 * @param key the key of an expected argument
	 * @return that argument
	 * @throws IllegalArgumentException when no expected argument has that key
	 */
	public CommandLineArgument getCommandLineArgument(int key) {
		for (CommandLineArgument argument : arguments) {
			if (argument.getKey() == key) {
				return argument;
			}
		}
		throw new IllegalArgumentException("No command line argument with key " + key);
	}
}
