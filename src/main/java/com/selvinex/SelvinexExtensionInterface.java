package com.selvinex;

/** What the engine asks of every extension: the name scripts know it by. */
public interface SelvinexExtensionInterface {

	String getExtensionName();
}
