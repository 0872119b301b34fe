package RalveLin;

/**
 * Holds the components of an elliptic-curve key pair.
 *
 * <p>
 *     The supported curves are the prime curves P-256, P-384 and P-521
 *     (Weierstrass form, keys held as a private scalar and the x and y
 *     coordinates of the public point) and Ed25519, Ed448, X25519 and X448
 *     (keys held in their encoded byte form).
 * </p>
 *
 * <p>
 *     Curve ids: 0 = P-256, 1 = P-384, 2 = P-521, 3 = Ed25519, 4 = Ed448,
 *     5 = X25519, 6 = X448, -1 = unknown.
 * </p>
 */
public class CurveKeyPair {

    /**
     * Base points used by deriveX25519Key and deriveX448Key. Their lengths, 32 and 56 bytes, match
     * the output lengths those methods require.
     */
    private static final byte[] x25519BasePoint;
    private static final byte[] x448BasePoint;

    /**
     * Private scalar of a Weierstrass-curve key.
     */
    public byte[] privateScalar = null;

    /**
     * X-coordinate of public key.
     */
    public byte[] publicX = null;

    /**
     * Y-coordinate of public key.
     */
    public byte[] publicY = null;

    /**
     * Holds parameters associated with the curve. Created on demand by
     * {@link #getParameters}.
     */
    public CurveParameters parameters = null;

    /**
     * Encoded public key for the 25519 and 448 curves.
     */
    public byte[] publicKey = null;

    /**
     * Encoded private key for the 25519 and 448 curves.
     */
    public byte[] privateKey = null;

    /**
     * Value of curve id. Indicates the curve this set of keys is associated
     * with.
     */
    public int curveId = 0;

    /**
     * Copies keys from another set of keys.
     * @param other Curve key to copy from.
     * @param copyPrivate Also copy the private key, if a private key exists.
     */
    public void copyFrom(CurveKeyPair other, boolean copyPrivate) {
        // The parameters object is shared with the other key, not rebuilt. getParameters replaces
        // it only once its type stops matching the curve.
        curveId = other.curveId;
        parameters = other.parameters;

        if (other.publicKey!= null)
            publicKey =  ArrayUtils.copy(other.publicKey);
        else
            publicKey = null;

        if (other.publicX != null)
            publicX = ArrayUtils.copy(other.publicX);
        else
            publicX = null;

        if (other.publicY != null)
            publicY = ArrayUtils.copy(other.publicY);
        else
            publicY = null;

        // When copyPrivate is false, any private parts this instance already held are cleared
        // rather than kept, so the result holds only public material.
        if (copyPrivate && other.privateScalar != null)
            privateScalar = ArrayUtils.copy(other.privateScalar);
        else
            privateScalar = null;

        if (copyPrivate && other.privateKey != null)
            privateKey = ArrayUtils.copy(other.privateKey);
        else
            privateKey = null;
    }

    /**
     * Convenience method to map curve id to algorithm type.
     * @return The algorithm type for the curve, -1 if the curve is unknown.
     */
    public int getAlgorithmType() {
        // getParameters compares this value against the cached parameters, so curves that share a
        // type also share one CurveParameters instance.
        switch (curveId) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            // Ed25519 and X25519 share one type, Ed448 and X448 another.
            case 3:
            case 5: return 3;
            case 4:
            case 6: return 4;
            default: return -1;
        }
    }

    /**
     * Indicates whether this set of keys contains a public key: the encoded
     * key for the 25519 and 448 curves, otherwise both the x and y
     * components of the public point.
     * @return {@code true} if the key exists. Otherwise, {@code false}.
     */
    public boolean hasPublicKey() {
        // An unknown curve id (-1) falls through to the coordinate branch.
        if (is25519Family() || is448Family()) {
            return (publicKey != null && publicKey.length > 0);
        } else {
            return (publicX != null && publicY != null &&
                    publicX.length > 0 && publicY.length > 0);
        }
    }

    /**
     * Indicates whether this set of keys contains the private key component.
     * @return {@code true} if the key exists, otherwise {@code false}.
     */
    public boolean hasPrivateKey() {
        if (is25519Family() || is448Family()) {
            return (privateKey != null && privateKey.length > 0);
        } else {
            return (privateScalar != null && privateScalar.length > 0);
        }
    }

    /**
     * Returns the parameters for the underlying curve. If the parameters
     * have not been set yet or their type does not correspond to the
     * curve id, the parameters are initialized.
     * @return The curve parameters for this set of keys.
     */
    public CurveParameters getParameters() {
        // The check uses the algorithm type, not the curve id, so switching a key between Ed25519
        // and X25519 keeps the cached parameters.
        final int parametersType = getAlgorithmType();
        if (parameters == null || parameters.getType() != parametersType)
            parameters = CurveParameters.forType(parametersType);
        return parameters;
    }

    /**
     * Gets the key length as a function of only the curve id.
     * @return The length of the key in bytes.
     */
    public int getKeyLength() {
        return keyLengthFor(curveId);
    }

    /**
     * Returns the encoded form of the public point. The coordinates are
     * first fitted to the key length of the curve.
     * @param compressed Passed on to the point encoding.
     * @return The encoded point.
     */
    public byte[] encodePoint(boolean compressed) {
        try {
            final CurveParameters params = getParameters();
            final int keyLength = params.getKeyLength();
            // The fitted coordinates are stored back into publicX and publicY, so encoding changes
            // the fields. On P-256 a 31-byte coordinate gains one leading zero byte, and a longer
            // one loses only leading zeros.
            publicX = fitToLength(publicX, keyLength);
            publicY = fitToLength(publicY, keyLength);
            return CurveParameters.encodePoint(publicX, publicY,
                    params, compressed, false);
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Sets the public key from an encoded form.
     * @param encoded The encoded form of the key.
     */
    public void decodePoint(byte[] encoded) {
        decodePoint(encoded, 0, encoded.length);
    }

    /**
     * Sets the public key from an encoded form.
     * @param encoded The coded form of the key
     * @param offset The offset from the start of the byte array
     * @param length The number of bytes to include starting from the offset.
     */
    public void decodePoint(byte[] encoded, int offset, int length) {
        final CurveParameters params = getParameters();
        final int keyLength = params.getKeyLength();

        // Decode the encoded key.
        final byte[][] x = new byte[1][], y = new byte[1][];
        // Both outputs are preallocated to the key length. The fields are replaced only after
        // decoding succeeds, so a failure leaves the previous point in place.
        x[0] = new byte[keyLength];
        y[0] = new byte[keyLength];
        try {
            CurveParameters.decodePoint(encoded, offset, length, params, x, y);
            publicX = x[0];
            publicY = y[0];
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Sets the curve id from the OID of the curve.
     * @param oid The OID encoded as a string, e.g., "1.2.840.10045.3.1.7"
     */
    public void setCurveOid(String oid) {
        curveId = curveIdFromOid(oid);
    }

    /**
     * Gets the OID for the curve as a string.
     * @return The OID, e.g., "1.2.840.10045.3.1.7"
     */
    public String getCurveOid() {
        return curveOidFromId(curveId);
    }

    /**
     * Derives the public key as a function of the private key, if a private
     * key exists. Has no effect if the public key already exists or if no
     * private key exists.
     * @throws CryptoRuntimeException If the derivation fails.
     */
    public void derivePublicKey() {
        // Nothing happens when a public key is already present, even if it does not match the
        // private key.
        if (hasPrivateKey() && !hasPublicKey()) {
            try {
                if (isWeierstrass()) {
                    derivePublicPoint(this);
                } else {
                    // Sized by curve id so the derive methods accept it: 32 bytes for Ed25519 and
                    // X25519, 56 for X448, 57 for Ed448.
                    publicKey = new byte[getKeyLength()];
                    if (isEd25519()) {
                        deriveEd25519Key(privateKey, publicKey);
                    } else if (isEd448()) {
                        deriveEd448Key(privateKey, publicKey);
                    } else if (isX25519()) {
                        deriveX25519Key(privateKey, publicKey);
                    } else if (isX448()) {
                        deriveX448Key(privateKey, publicKey);
                    }
                }
            } catch (CryptoKeyException ce) {
                // Only CryptoKeyException is wrapped; runtime exceptions from derivation pass
                // through unchanged.
                throw new CryptoRuntimeException(ce);
            }
        }
    }

    /**
     * @return true if this is an X25519 key
     */
    public boolean isX25519() {
        return curveId == 5;
    }

    /**
     * @return true if this is an X448 key
     */
    public boolean isX448() {
        return curveId == 6;
    }

    /**
     * @return true if this is an Ed448 key
     */
    public boolean isEd448() {
        return curveId == 4;
    }

    /**
     * @return true if this is an Ed25519 key
     */
    public boolean isEd25519() {
        return curveId == 3;
    }

    /**
     * @return true if this is Ed25519 or Ed448.
     */
    public boolean isEdwards() {
        return isEd25519() || isEd448();
    }

    /**
     * Returns {@code true} if the curve is Ed25519 or X25519.
     * @return True if the curve is one of those two curves. Otherwise, false.
     */
    public boolean is25519Family() {
        return (curveId == 3 || curveId == 5);
    }

    /**
     * Returns {@code true} if the curve is Ed448 or X448.
     * @return {@code true} if the curve is one of those two curves.
     * Otherwise, {@code false}.
     */
    public boolean is448Family() {
        return (curveId == 4 || curveId == 6);
    }

    /**
     * @return true if this is a Weierstrass curve (P-256, P-384 or P-521).
     */
    public boolean isWeierstrass() {
        return (curveId == 0 ||
                curveId == 1 ||
                curveId == 2);
    }

    /**
     * Validates the key.
     * @param verifyFull Performs a full cryptographic verification. If false,
     *                   only checks that the key components are present.
     * @return True if the key appears to be valid. False if the keys are
     * not valid, the curve is unknown or an error occurs.
     */
    public boolean isValid(boolean verifyFull) {
        // An unknown curve is rejected before dispatch, and any exception during validation also
        // yields false.
        if (curveId == -1) return false;
        try {
            if (is25519Family() || is448Family())
                return isValidEncodedKey(this, verifyFull);
            else
                return isValidPoint(this, verifyFull);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts a curve OID to a curve id.
     * @param oid The curve OID.
     * @return Curve id, or -1 if the OID is not known.
     */
    public static int curveIdFromOid(String oid) {
        // A null oid throws NullPointerException. Matching is exact and case-sensitive, with no
        // trimming.
        if (oid.equals("1.2.840.10045.3.1.7")) {
            return 0;
        } else if (oid.equals("1.3.132.0.34")) {
            return 1;
        } else if (oid.equals("1.3.132.0.35")) {
            return 2;
        } else if (oid.equals("1.3.101.112")) {
            return 3;
        } else if (oid.equals("1.3.101.113")) {
            return 4;
        } else if (oid.equals("1.3.101.110")) {
            return 5;
        } else if (oid.equals("1.3.101.111")) {
            return 6;
        } else {
            return -1;
        }
    }

    /**
     * Converts the integer id of a curve to its OID form.
     * @param curveId Curve id
     * @return OID of the curve as a string, or an empty string if the
     * curve is not known.
     */
    public static String curveOidFromId(int curveId) {
        if (curveId == 0)
            return "1.2.840.10045.3.1.7";
        if (curveId == 1)
            return "1.3.132.0.34";
        if (curveId == 2)
            return "1.3.132.0.35";
        if (curveId == 3)
            return "1.3.101.112";
        if (curveId == 4)
            return "1.3.101.113";
        if (curveId == 5)
            return "1.3.101.110";
        if (curveId == 6)
            return "1.3.101.111";
        return "";
    }

    /**
     * Returns the key length for a particular curve id.
     * @param curveId Curve id
     * @return Key length in bytes, -1 if the curve id is not known.
     */
    public static int keyLengthFor(int curveId) {
        // Weierstrass lengths are the field size rounded up to whole bytes, e.g. (521 + 7) / 8 =
        // 66 for P-521.
        if (curveId == 5) return 32;
        if (curveId == 6) return 56;
        if (curveId == 0) return 32;
        if (curveId == 1) return 48;
        if (curveId == 2) return 66;
        if (curveId == 3) return 32;
        if (curveId == 4) return 57;
        return -1;
    }

    /**
     * Generates a key pair for the given curve.
     * @param curveId Id of the curve.
     * @return The generated set of keys, having both private and public key
     * components.
     * @throws CryptoKeyException if the key could not be generated.
     */
    public static CurveKeyPair generate(int curveId)
            throws CryptoKeyException {
        // Every id other than 0, 1 and 2, including -1, goes to the Edwards path, which rejects
        // unsupported ids.
        if (curveId == 0 ||
                curveId == 1 ||
                curveId == 2) {
            return generateWeierstrassKeys(curveId);
        } else {
            return generateEdwardsKeys(curveId);
        }
    }

    /**
     * Generates keys for P-256, P-384 or P-521.
     * @param curveId Id of the curve.
     * @return The keys generated for the curve.
     * @throws CryptoKeyException if the field type is not supported.
     */
    private static CurveKeyPair generateWeierstrassKeys(int curveId)
            throws CryptoKeyException {
        CurveKeyPair key = new CurveKeyPair();
        key.curveId = curveId;

        CurveParameters params = key.getParameters();

        // Allocate space for variables use temporarily in the computation.
        ModularInt curveA = new ModularInt();
        ModularInt curveB = new ModularInt();
        ModularInt gX = new ModularInt();
        ModularInt gY = new ModularInt();
        ModularInt n = new ModularInt();
        ModularInt p = new ModularInt();
        ModularInt d = new ModularInt();
        ModularInt qX = new ModularInt();
        ModularInt qY = new ModularInt();
        ModularInt random = new ModularInt();

        // Convert the curve parameters to internal representation for computation.
        ModularInt.fromBytes(params.prime, 0, params.prime.length, p);
        ModularInt.fromBytes(params.order, 0, params.order.length, n);
        CurveParameters.toFieldElement(params.baseX, p, gX);
        CurveParameters.toFieldElement(params.baseY, p, gY);
        CurveParameters.toFieldElement(params.coefficientA, p, curveA);
        CurveParameters.toFieldElement(params.coefficientB, p, curveB);

        // Generate the private scalar: a random number reduced modulo the
        // order, retried while it is zero.
        while (true) {
            // The mod result is below the order, so rejecting zero keeps the scalar between 1 and
            // order - 1.
            ModularInt.randomize(random, n.size);
            ModularInt.mod(random, n, d);
            if (!ModularInt.isZero(d))
                break;
        }

        // Generate public key for entity (Q = dG) using the generated d.
        int scalarLength = CurveParameters.bitLength(params.order) + 7 >>> 3;
        int keyLength;
        if (params.fieldType == 24577) {
            // (bits + 7) >>> 3 rounds the prime's bit length up to whole bytes: 384 bits give 48,
            // 521 give 66.
            keyLength = CurveParameters.bitLength(params.prime) + 7 >>> 3;
            PointArithmetic.multiply(
                    gX, gY, p, curveA, d, params.reduction,
                    qX, qY);
        } else if (params.fieldType == 24578) {
            // This branch adds 6 instead of 7, so a 257-bit value gives 32 bytes rather than 33.
            keyLength = CurveParameters.bitLength(params.prime) + 7 - 1 >>> 3;
            PointArithmetic.multiplyBinary(
                    gX, gY, curveA, curveB, p, d,
                    params.reduction, qX, qY);
        } else {
            // Any other field type aborts generation, and the half-built key is discarded.
            throw new CryptoKeyException("Unsupported field");
        }

        // The scalar is written with (bitLength(order) + 7) >>> 3 bytes; a 256-bit order gives 32.
        key.privateScalar = PointArithmetic.toBytes(d, scalarLength);

        key.publicX = PointArithmetic.toBytes(qX, keyLength);
        key.publicY = PointArithmetic.toBytes(qY, keyLength);

        return key;
    }

    /**
     * Generates Ed25519, Ed448, X25519 or X448 keys. The public key is derived
     * from a random private key.
     * @param curveId Id of the curve.
     * @return The keys generated for the curve.
     * @throws CryptoKeyException if a key has a bad length.
     */
    private static CurveKeyPair generateEdwardsKeys(int curveId)
        throws CryptoKeyException {
        CurveKeyPair key = new CurveKeyPair();
        key.curveId = curveId;

        // For an unknown id the key length is -1, so allocating privateKey throws
        // NegativeArraySizeException before the unsupported check at the end is reached.
        int keyLength = key.getKeyLength();
        key.privateKey = new byte[keyLength];
        key.publicKey = new byte[keyLength];
        CryptoUtils.nextBytes(key.privateKey);
        // Clamp the random private key for X25519 and X448.
        if (key.isX25519()) {
            // Clears the three lowest bits of byte 0. In byte 31 it sets bit 6 and clears the top
            // bit.
            key.privateKey[0] &= 248;
            key.privateKey[31] |= 64;
            key.privateKey[31] &= 127;
        } else if (key.isX448()) {
            // Clears the two lowest bits of byte 0 and sets the top bit of byte 55, the last of
            // 56.
            key.privateKey[0] &= 252;
            key.privateKey[55] |= 128;
        }

        // Ed25519 and Ed448 private keys stay unclamped here; the derive methods clamp their hash
        // instead.
        if (key.isEd25519())
            deriveEd25519Key(key.privateKey, key.publicKey);
        else if (key.isEd448())
            deriveEd448Key(key.privateKey, key.publicKey);
        else if (key.isX25519())
            deriveX25519Key(key.privateKey, key.publicKey);
        else if (key.isX448())
            deriveX448Key(key.privateKey, key.publicKey);
        else
            throw new CryptoRuntimeException("Not supported algorithm.");

        return key;
    }

    /**
     * Validates a P-256, P-384 or P-521 key.
     * @param key The key to validate.
     * @param verify Indicates whether a full validation should be performed. If false,
     *               only checks that the private key or both public
     *               coordinates exist.
     * @return True if the key is valid. Otherwise, false.
     */
    private static boolean isValidPoint(CurveKeyPair key,
                                        boolean verify) {
        // A length of 0 marks an absent component, whether the array is null or empty.
        final int qxLen = key.publicX == null ? 0 : key.publicX.length;
        final int qyLen = key.publicY == null ? 0 : key.publicY.length;
        final int dLen = key.privateScalar== null ? 0 : key.privateScalar.length;

        // Check that either the private key or the public key are set.
        if (dLen == 0 && (qxLen == 0 || qyLen == 0))
            return false;

        // If a full check not requested, return here.
        if (!verify)
            return true;

        // This stays false unless the point check runs, so a key holding only a private scalar is
        // decided by the scalar check alone.
        boolean is_valid = false;

        final CurveParameters params = key.getParameters();

        // Allocate space for variables use temporarily in the computation.
        ModularInt curveA = new ModularInt();
        ModularInt curveB = new ModularInt();
        ModularInt p = new ModularInt();
        ModularInt gX = new ModularInt();
        ModularInt gY = new ModularInt();
        ModularInt x = new ModularInt();
        ModularInt y = new ModularInt();
        ModularInt n = new ModularInt();
        ModularInt d = new ModularInt();
        ModularInt qX = new ModularInt();
        ModularInt qY = new ModularInt();

        try {
            // Convert all parameters to internal representation for computation.
            ModularInt.fromBytes(params.prime, 0, params.prime.length, p);
            ModularInt.fromBytes(params.order, 0, params.order.length, n);
            CurveParameters.toFieldElement(params.coefficientA, p, curveA);
            CurveParameters.toFieldElement(params.coefficientB, p, curveB);
            CurveParameters.toFieldElement(params.baseX, p, gX);
            CurveParameters.toFieldElement(params.baseY, p, gY);
            // Only present components are converted. A single coordinate without its partner is
            // converted but never checked.
            if (qxLen > 0) CurveParameters.toFieldElement(key.publicX, p, qX);
            if (qyLen > 0) CurveParameters.toFieldElement(key.publicY, p, qY);
            if (dLen > 0) ModularInt.fromBytes(key.privateScalar, 0, key.privateScalar.length, d);

            // If the public key exists, check it.
            if (qxLen > 0 && qyLen > 0) {
                // Check that both coordinates of the point are below p.
                boolean bValid;
                // Both coordinates must be strictly below p.
                if (params.fieldType == 24577)
                    bValid = (
                            PointArithmetic.compare(qX, p, p) == -1
                                    && PointArithmetic.compare(qY, p, p) == -1);
                else
                    bValid = (
                            PointArithmetic.compareBinary(qX, p, p) == -1
                                    && PointArithmetic.compareBinary(qY, p, p) == -1);
                if (!bValid)
                    return false;

                // Check that the public key point is on the curve.
                if (params.fieldType == 24577)
                    is_valid = PointArithmetic.isOnCurve(
                            qX, qY, curveA, curveB, p, params.reduction);
                else
                    is_valid = PointArithmetic.isOnBinaryCurve(
                            qX, qY, curveA, curveB, p, params.reduction);
                if (!is_valid)
                    return false;
            }

            // Keys with only a public point end here, carrying the result of the curve check.
            if (dLen <= 0)
                return is_valid;

            // The scalar must pass isValidScalar against the order n before any point comparison.
            is_valid = ModularInt.isValidScalar(n, d);
            if (is_valid) {
                // If the public key exists too, check that Q = dG.
                if (qxLen > 0 && qyLen > 0) {
                    if (params.fieldType == 24577) {
                        // Recomputes dG and requires both coordinates to equal the stored ones.
                        PointArithmetic.multiply(
                                gX, gY, p, curveA, d,
                                params.reduction, x, y);
                        return PointArithmetic.compare(qX, x, p) == 0
                                && PointArithmetic.compare(qY, y, p) == 0;
                    }
                    PointArithmetic.multiplyBinary(
                            gX, gY, curveA, curveB,
                            p, d, params.reduction, x, y);
                    is_valid = PointArithmetic.compareBinary(qX, x, p) == 0
                            && PointArithmetic.compareBinary(qY, y, p) == 0;
                }
                return is_valid;
            }
            return false;
        } catch (Exception exc) {
            // Just invalidate the key on exception.
            return false;
        }
    }

    /**
     * Validates an Ed25519, Ed448, X25519 or X448 key pair.
     * @param keyToValidate The key to validate.
     * @param verify If true and both keys exist, also checks that the public
     *               key matches the one derived from the private key.
     * @return True if the key validates. Otherwise, false.
     */
    private static boolean isValidEncodedKey(CurveKeyPair keyToValidate, boolean verify) {
        // Starts true so an absent key does not fail the length check. Only keys that are present
        // must have exactly the curve's key length.
        boolean validKey = true;
        byte[] publicKey = keyToValidate.publicKey;
        byte[] privateKey = keyToValidate.privateKey;
        boolean hasPublicKey = publicKey != null &&
                publicKey.length > 0;
        boolean hasPrivateKey = privateKey != null &&
                privateKey.length > 0;

        // Check that either the private key or the public key are set.
        if (!hasPublicKey && !hasPrivateKey)
            return false;

        // Check length of keys.
        final int keyLen = keyToValidate.getKeyLength();
        if (hasPublicKey)
            validKey = publicKey.length == keyLen;
        if (hasPrivateKey)
            validKey = validKey && (privateKey.length == keyLen);

        try {
            // Without verify, or with only one key present, only the lengths are checked.
            if (validKey && verify && hasPublicKey && hasPrivateKey) {
                byte[] computedKey = new byte[keyToValidate.getKeyLength()];
                if (keyToValidate.isEd25519()) {
                    deriveEd25519Key(privateKey, computedKey);
                } else if (keyToValidate.isEd448()) {
                    deriveEd448Key(privateKey, computedKey);
                } else if (keyToValidate.isX25519()) {
                    deriveX25519Key(privateKey, computedKey);
                } else if (keyToValidate.isX448()) {
                    deriveX448Key(privateKey, computedKey);
                } else {
                    return false;
                }
                // The stored public key must equal the derived one byte for byte.
                validKey = ArrayUtils.areEqual(
                        keyToValidate.publicKey, computedKey);
            }
        } catch (Exception exc) {
            validKey = false;
        }
        return validKey;
    }

    /**
     * Derives the public point from the private scalar for P-256, P-384
     * and P-521. Existing public coordinates are overwritten.
     * @param key Input/output parameter.
     * @throws CryptoKeyException if the private key does not exist.
     */
    private static void derivePublicPoint(CurveKeyPair key)
        throws CryptoKeyException {
        if (!key.hasPrivateKey())
            throw new CryptoKeyException("No private key.");

        CurveParameters params = key.getParameters();

        // Allocate space for variables use temporarily in the computation.
        ModularInt curveA = new ModularInt();
        ModularInt curveB = new ModularInt();
        ModularInt d = new ModularInt();
        ModularInt p = new ModularInt();
        ModularInt gX = new ModularInt();
        ModularInt gY = new ModularInt();
        ModularInt x = new ModularInt();
        ModularInt y = new ModularInt();

        // Convert the curve parameters to internal representation for computation.
        ModularInt.fromBytes(params.prime, 0, params.prime.length, p);
        CurveParameters.toFieldElement(params.coefficientA, p, curveA);
        CurveParameters.toFieldElement(params.coefficientB, p, curveB);
        CurveParameters.toFieldElement(params.baseX, p, gX);
        CurveParameters.toFieldElement(params.baseY, p, gY);
        ModularInt.fromBytes(key.privateScalar,
                0, key.privateScalar.length, d);

        // Compute the public point Q = dG.
        int keyLength;
        if (params.fieldType == 24577) {
            keyLength = CurveParameters.bitLength(params.prime) + 7 >>> 3;
            PointArithmetic.multiply(
                    gX, gY, p, curveA, d, params.reduction,
                    x, y);
        } else {
            keyLength = CurveParameters.bitLength(params.prime) + 7 - 1 >>> 3;
            PointArithmetic.multiplyBinary(
                    gX, gY, curveA, curveB, p, d, params.reduction,
                    x, y);
        }

        // Overwrites any existing coordinates.
        key.publicX = PointArithmetic.toBytes(x, keyLength);
        key.publicY = PointArithmetic.toBytes(y, keyLength);
    }

    /**
     * Derives an Ed448 public key.
     * @param privateKey Private key bytes used as input for the key generation.
     * @param publicKey Output array receiving the encoded public key.
     * @throws CryptoKeyException If either key is not 57 bytes long.
     */
    private static void deriveEd448Key(byte[] privateKey, byte[] publicKey)
            throws CryptoKeyException {
        if (privateKey.length != 57 || publicKey.length != 57) {
            throw new CryptoKeyException("Bad key parameter length");
        }
        final Ed448Point pt = new Ed448Point();
        final int [] s = new int[14];
        final Shake256Digest hash = new Shake256Digest();
        // 912 bits is 114 bytes of output. The clamping below touches only bytes 0 and 55, and s
        // holds 14 32-bit words, which is 448 bits.
        hash.setOutputBits(912);
        final byte[] k = hash.digest(privateKey, 0,
                privateKey.length);
        // Clears the two lowest bits of byte 0 and sets the top bit of byte 55.
        k[0] &= (byte)252;
        k[55] |= (byte)128;
        CurveOps.decodeScalar448(s, k);
        CurveOps.scalarMultBase448(pt, s);
        CurveOps.encodePoint448(publicKey, pt);
    }

    /**
     * Derives an Ed25519 public key.
     * @param privateKey Private key bytes used as input for the key generation.
     * @param publicKey Output array receiving the encoded public key.
     * @throws CryptoKeyException If either key is not 32 bytes long.
     */
    private static void deriveEd25519Key(byte[] privateKey, byte[] publicKey)
            throws CryptoKeyException {
        if (privateKey.length != 32 || publicKey.length != 32) {
            throw new CryptoKeyException("Bad key parameter length");
        }
        Ed25519Point pt = new Ed25519Point();
        // SHA-512 yields 64 bytes, and the clamping below touches only bytes 0 and 31.
        byte[] k = CryptoUtils.getDigest("SHA512").digest(privateKey, 0, privateKey.length);
        // Clears the three lowest bits of byte 0, clears the two top bits of byte 31, then sets
        // bit 6 of byte 31.
        k[0] &= (byte)248;
        k[31] &= (byte)63;
        k[31] |= (byte)64;
        CurveOps.scalarMultBase25519(pt, k);
        CurveOps.encodePoint25519(publicKey, pt);
    }

    /**
     * Derives X25519 key.
     * @param privateKey Private key.
     * @param publicKey Output param containing derived public key.
     * @throws CryptoKeyException The public key length is not 32 bytes.
     */
    private static void deriveX25519Key(byte[] privateKey, byte[] publicKey)
            throws CryptoKeyException {
        // Only the output length is checked; the private key is passed on as given.
        if (publicKey.length != 32) {
            throw new CryptoKeyException("Bad key parameter length");
        }
        CurveOps.x25519(privateKey, x25519BasePoint, publicKey);
    }

    /**
     * Derives X448 key.
     * @param privateKey Private key.
     * @param publicKey Output param containing derived public key.
     * @throws CryptoKeyException The public key length is not 56 bytes.
     */
    private static void deriveX448Key(byte[] privateKey, byte[] publicKey)
            throws CryptoKeyException {
        // Only the output length is checked; the private key is passed on as given.
        if (publicKey.length != 56) {
            throw new CryptoKeyException("Bad key parameter length");
        }
        CurveOps.x448(privateKey, x448BasePoint, publicKey);
    }

    /**
     * Fits a variable-length byte array to a specific length. If the input
     * array is shorter, zeros are added to the beginning. If it is longer,
     * leading zero bytes are removed while the array is longer than the
     * target length.
     * @param inputArray Input array of arbitrary size.
     * @param fitSize The target size.
     * @return The fitted array, or the input itself if it is null or already
     * has the target length.
     */
    public static byte[] fitToLength(byte[] inputArray,
                                     int fitSize) {
        // Null and exact-size inputs are returned as the same array instance.
        if (inputArray == null || inputArray.length == fitSize)
            return inputArray;
        if (inputArray.length < fitSize) {
            ByteBuilder newArray = new ByteBuilder();
            // For example, a 30-byte input with fitSize 32 gets two zero bytes in front.
            while (newArray.length() + inputArray.length < fitSize)
                newArray.append((byte)0);
            newArray.append(inputArray);
            return newArray.toByteArray();
        } else {
            // If inputs array is too long, remove as many
            // zeros as necessary.
            while (inputArray.length > 0 &&
                    inputArray[0] == 0 &&
                    inputArray.length > fitSize)
                inputArray = CryptoUtils.removeFirstByte(inputArray);
            // Stripping stops at the first non-zero byte. An array whose first byte is non-zero is
            // returned longer than fitSize.
            return inputArray;
        }
    }

    static {
        x25519BasePoint = new byte[] { 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        x448BasePoint = new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
