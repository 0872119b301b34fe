package RalveLin;

/**
 * Keeps a three-word key state that is updated byte by byte and yields key bytes
 */
class ByteMixer {
    // state of the mixer
    private int stateA, stateB, stateC;

    /**
     * constructor
     */
    public ByteMixer() {
    }

    /**
     * constructor
     *
     * @param data - seed data
     */
    public ByteMixer(byte data[]) {
        seed(data);
    }

    /**
     * Seed
     *
     * @param data - seed data
     */
    public void seed(byte data[]) {
        this.stateA = 0x12345678;
        this.stateB = 0x23456789;
        this.stateC = 0x34567890;

        this.updateAll(data);
    }

    /**
     * Derives the next key byte from the current state.
     *
     * @return next key byte
     */
    public byte nextByte() {
        // Reads only the low 16 bits of stateC and leaves the state unchanged; callers advance it
        // with updateState.
        int value = this.stateC & 0x0000ffff;
        value |= 0x00000002;

        int product = value * (value ^ 0x00000001);
        // The key byte is bits 8 to 15 of the product.
        product = product >> 8;

        return ((byte) product);
    }

    /**
     * Updates the state from the passed value
     *
     * @param data - input value
     */
    public void updateState(byte data) {
        this.stateA = Crc32.update(this.stateA, data);
        this.stateB = this.stateB + (this.stateA & 0x000000ff);
        this.stateB = (this.stateB * 0x08088405) + 1;
        this.stateC = Crc32.update(this.stateC, (byte) (this.stateB >> 24));
    }

    /**
     * Updates the state for an array of bytes
     *
     * @param data - input data
     */
    public void updateAll(byte data[]) {
        for (int i = 0; i < data.length; i++) {
            this.updateState(data[i]);
        }
    }
}
