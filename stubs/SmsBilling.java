/**
 * Stand-in for the carrier's premium SMS billing, which cannot be had here.
 * It sends nothing and answers unpaid. Only a test's own call to setPaid may
 * make it answer paid; nothing in the game or its start does.
 */
public final class SmsBilling {

    private static boolean paid;

    private SmsBilling() {
    }

    /** For tests only: what the next purchases answer. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Would send one billed message to number; answers whether it was paid. */
    public static boolean send(String number, String text) {
        return paid;
    }
}
