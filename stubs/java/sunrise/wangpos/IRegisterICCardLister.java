// Stand-in for sunrise.wangpos.IRegisterICCardLister of the POS terminals' SIM SDK (vendor, no Maven artifact).
package sunrise.wangpos;

/** Told when a card is ready for reading and writing. */
public interface IRegisterICCardLister {
    void ready();
}
