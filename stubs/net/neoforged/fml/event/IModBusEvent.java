// Stand-in for FML's IModBusEvent: only what the stand-in's events and host use.
package net.neoforged.fml.event;

/** Marks events posted on a mod's event bus (registration, capabilities, attributes, client setup). */
public interface IModBusEvent {
}
