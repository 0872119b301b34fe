/*
 * Signs and verifies messages with the elliptic-curve key held in keyParams, and picks the
 * algorithm from the key's curve. Edwards keys go to the Ed25519 and Ed448 helpers. Other keys go
 * through signHash and verifyHash, which call either software ECDSA or the CNG methods depending
 * on useCng. ECDSA turns the curve's byte values into ModularInt numbers and calls
 * PointArithmetic, where fieldType 24577 picks the prime-field routines and 24578 the binary-field
 * ones. The static deriveSharedSecret multiplies a peer's public value by a secret scalar, with
 * fast paths for X25519 and X448. The settings signatureMode, legacyEncoding, contextData and
 * preHashed are read when signing and verifying and change the output format or the hashed data,
 * so signer and verifier must agree on them.
 */
package RalveLin;

public class EcSignatureEngine extends AbstractSignatureEngine
{
    public static String KDF_HASH = "HASH";
    public static String KDF_HMAC = "HMAC";
    public static String KDF_TLS_PRF = "TLS_PRF";
    public static String KDF_SP800_56A_CONCAT = "SP800_56A_CONCAT";

    /**
     * When true, copyKeyParams, signHash and verifyHash go to the CNG methods instead of the
     * software code, and signEddsa and verifyEddsa throw CryptoKeyException. The constructor sets
     * it to false.
     */
    private boolean useCng;
    /**
     * 0 makes ecdsaSign return r and s as two fixed-width byte strings joined together; any other
     * value passes them to CryptoUtils.encodeSignature. The value 1, when legacyEncoding is also
     * set, makes ecdsaSign reduce the hash modulo the order instead of truncating it.
     */
    private int signatureMode = 0;
    /**
     * The engine's key and curve. copyKeyParams may replace the whole object with a newly
     * generated key, while setKeyParams and setCurveId change it in place.
     */
    private CurveKeyPair keyParams = new CurveKeyPair();
    /**
     * Passed to CurveKeyPair.isValid by setKeyParams and validateParams.
     */
    private boolean strictValidation = false;
    /**
     * Switches hash conversion from bit truncation to reduction modulo the order. In ecdsaSign
     * this applies only when signatureMode is 1; in ecdsaVerify only when decodeSignature did not
     * parse the signature.
     */
    private boolean legacyEncoding = false;
    private int hashAlgId = 0;
    private int signatureAlgId = 0;
    private int keySizeBits = 256;
    private int reserved1 = 0;
    private int keyType = 2;
    private int reserved2 = 0;
    private boolean reserved3 = false;
    private boolean enabled = true;
    private boolean reserved4 = false;
    /**
     * Empty by default, which makes Ed25519 signing and verifying take the plain path; a non-empty
     * value selects the context variant, and every Ed448 and prehash call hashes it regardless.
     * EMPTY_BYTES is declared further down, but as a static field it is assigned during class
     * initialization, before any instance initializer runs, so this field does not start as null.
     */
    private byte[] contextData = EMPTY_BYTES;
    /**
     * Read through isPreHashed. When true, the EdDSA paths treat their input as a 64-byte digest
     * already computed, and signHash and verifyHash accept Edwards keys.
     */
    private boolean preHashed = false;

    public EcSignatureEngine()
    {
        this.useCng = false;
    }

    public void setUseCng(boolean useCng)
    {
        this.useCng = useCng;
    }

    public void setSignatureMode(int signatureMode)
    {
        this.signatureMode = signatureMode;
    }

    /**
     * Changes only the curve identifier of the current key object; key values already in keyParams
     * stay in place, and copyKeyParams generates a key only when no public key is present.
     */
    public void setCurveId(int curveId)
    {
        this.keyParams.curveId = curveId;
    }

    public boolean isPreHashed()
    {
        return this.preHashed;
    }

    /**
     * Returns a new CurveKeyPair filled from the engine's key by copyFrom, with validate passed
     * through, so the caller never receives the engine's own object. If the engine has no public
     * key yet, it first creates one. With useCng set this goes through CNG and is allowed only for
     * Weierstrass curves; otherwise CurveKeyPair.generate is called for the stored curveId.
     */
    public CurveKeyPair copyKeyParams(boolean validate) throws CryptoKeyException
    {
        if (!this.keyParams.hasPublicKey())
        {
            if (this.useCng)
            {
                if (!this.keyParams.isWeierstrass())
                {
                    throw new CryptoRuntimeException("Cannot create key with CNG.");
                }
                createCngKey();
            }
            else
            {
                // The generated object replaces keyParams entirely; only the curveId is taken from
                // the old one.
                this.keyParams = CurveKeyPair.generate(this.keyParams.curveId);
            }
        }
        CurveKeyPair keyPair = new CurveKeyPair();
        keyPair.copyFrom(this.keyParams, validate);
        return keyPair;
    }

    /**
     * Rejects invalid input before copying, so a failed call leaves the current key untouched; the
     * copy itself is done with validation on.
     */
    public void setKeyParams(CurveKeyPair keyParams) throws CryptoKeyException
    {
        if (!keyParams.isValid(this.strictValidation))
        {
            throw new CryptoKeyException("Specified ECC parameters are invalid.");
        }
        this.keyParams.copyFrom(keyParams, true);
    }

    /**
     * Edwards keys pass dsrc unhashed to signEddsa, which hashes it itself unless preHashed is
     * set, in which case dsrc must already be a 64-byte digest. Other keys hash the message with a
     * new HashFunction and sign the digest through signHash, which still rejects missing key
     * parts.
     */
    public byte[] sign(byte[] dsrc) throws CryptoKeyException
    {
        if (this.keyParams.isEdwards())
        {
            return signEddsa(dsrc);
        }
        else
        {
            HashFunction hashFunction = new HashFunction();
            byte[] hashValue = hashFunction.hash(dsrc);
            return signHash(hashValue);
        }
    }

    /**
     * Mirrors sign: Edwards keys hand dsrc to verifyEddsa as it is, and other keys verify the
     * HashFunction digest of it through verifyHash.
     */
    public boolean verify(byte[] dsrc, byte[] dsig) throws CryptoKeyException
    {
        if (this.keyParams.isEdwards())
        {
            return verifyEddsa(dsrc, dsig);
        }
        else
        {
            HashFunction hashFunction = new HashFunction();
            byte[] hashValue = hashFunction.hash(dsrc);
            return verifyHash(hashValue, dsig);
        }
    }

    /**
     * Checks run in order. For Edwards keys only the prehash mode is accepted, since the input is
     * already a digest. For other keys the hash must be non-null and both public coordinates and
     * the private scalar must be present, each failure raising its own exception, before the CNG
     * or software signer is called.
     */
    public byte[] signHash(byte[] rgbHash) throws CryptoKeyException
    {
        byte[] dsig;
        if (this.keyParams.isEdwards())
        {
            if (isPreHashed())
            {
                dsig = signEddsa(rgbHash);
            }
            else
            {
                throw new CryptoRuntimeException("PureEdDSA is not supported by signHash.");
            }
        }
        else
        {
            if (rgbHash == null)
            {
                throw new NullParameterException("rgbHash");
            }
            if (this.keyParams.publicX == null || this.keyParams.publicY == null)
            {
                throw new CryptoKeyException("Specified ECC parameters are invalid.");
            }
            if (this.keyParams.privateScalar == null)
            {
                throw new CryptoKeyException("Cannot sign without a private key.");
            }
            if (this.useCng)
            {
                dsig = signCng(rgbHash);
            }
            else
            {
                dsig = ecdsaSign(rgbHash);
            }
        }
        return dsig;
    }

    /**
     * Same routing as signHash. For non-Edwards keys the hash and signature must be non-null and
     * both public coordinates present; no private key is needed. The result comes from the CNG
     * verifier when useCng is set, and from ecdsaVerify otherwise.
     */
    public boolean verifyHash(byte[] rgbHash, byte[] dsig) throws CryptoKeyException
    {
        boolean isValid;
        if (this.keyParams.isEdwards())
        {
            if (isPreHashed())
            {
                isValid = verifyEddsa(rgbHash, dsig);
            }
            else
            {
                throw new CryptoRuntimeException("PureEdDSA is not supported by signHash.");
            }
        }
        else
        {
            if (rgbHash == null)
            {
                throw new NullParameterException("rgbHash");
            }
            if (dsig == null)
            {
                throw new NullParameterException("rgbSignature");
            }
            if (this.keyParams.publicX == null || this.keyParams.publicY == null)
            {
                throw new CryptoKeyException("Specified ECC parameters are invalid.");
            }
            if (this.useCng)
            {
                isValid = verifyCng(rgbHash, dsig);
            }
            else
            {
                isValid = ecdsaVerify(rgbHash, dsig);
            }
        }
        return isValid;
    }

    private byte[] signCng(byte[] hashValue)
	{
		throw new CryptoRuntimeException(702, "Not implemented.");
	}

    private boolean verifyCng(byte[] rgbHash, byte[] dsig)
	{
        toRawSignature(dsig, keyParams.curveId);
        
		throw new CryptoRuntimeException(702, "Not implemented.");
	}

    private void createCngKey() throws CryptoKeyException
    {
        throw new CryptoRuntimeException(702, "Not implemented.");
    }

    /**
     * Two stages with separate messages: the curve parameters must exist and pass isValidCurve,
     * then the whole key must pass isValid under strictValidation. Both ecdsaSign and ecdsaVerify
     * call it before doing any arithmetic.
     */
    private void validateParams() throws CryptoKeyException
    {
        if (this.keyParams.getParameters() == null || !this.keyParams.getParameters().isValidCurve())
        {
            throw new CryptoKeyException("Invalid curve parameters");
        }
        if (!this.keyParams.isValid(this.strictValidation))
        {
            throw new CryptoKeyException("The key is invalid");
        }
    }

    /**
     * Computes an ECDSA signature over an already hashed value. It loads the curve and private
     * scalar into ModularInt numbers and turns the hash into the integer e. It then draws a random
     * nonce k until the x coordinate of k times the base point gives a non-zero r modulo n, and
     * sets s = (d*r + e) / k mod n. r and s are padded to the byte length of the order and then
     * joined or encoded according to signatureMode.
     */
    private byte[] ecdsaSign(byte[] rgbHash) throws CryptoKeyException
    {
        CurveParameters curveParams = this.keyParams.getParameters();

        byte[] order = curveParams.order;
        byte[] coefficientA = curveParams.coefficientA;
        byte[] privateScalar = this.keyParams.privateScalar;
        byte[] coefficientB = curveParams.coefficientB;
        byte[] prime = curveParams.prime;
        byte[] baseX = curveParams.baseX;
        byte[] baseY = curveParams.baseY;
        int wordCount = curveParams.wordCount;
        int fieldType = curveParams.fieldType;
        // Every curve value and the private scalar must be present and non-empty before
        // validateParams runs. baseX/baseY become the point _gx/_gy that the nonce multiplies.
        if (order == null || order.length == 0 ||
            coefficientA == null || coefficientA.length == 0 ||
            privateScalar == null || privateScalar.length == 0 ||
            coefficientB == null || coefficientB.length == 0 ||
            prime  == null || prime.length == 0 ||
            baseX  == null || baseX.length == 0 ||
            baseY  == null || baseY.length == 0)
        {
            // One message covers every missing or empty value, so the exception does not say which
            // field was absent.
            throw new CryptoKeyException("Bad key material.");
        }

        validateParams();

        ModularInt _e = new ModularInt();
        ModularInt _gx = new ModularInt();
        ModularInt _gy = new ModularInt();
        ModularInt _d = new ModularInt();
        ModularInt _s = new ModularInt();
        ModularInt _n = new ModularInt();
        ModularInt _r = new ModularInt();
        ModularInt _p = new ModularInt();
        ModularInt _t = new ModularInt();
        ModularInt _curveA = new ModularInt();
        ModularInt _curveB = new ModularInt();
        ModularInt _k = new ModularInt();
        ModularInt _x1 = new ModularInt();
        ModularInt _y1 = new ModularInt();
        ModularInt _kInverse = new ModularInt();

        // Prime and order are read as plain integers; the base point and coefficients go through
        // loadElement with the prime, which puts them in the form the point routines take.
        ModularInt.fromBytes(prime, 0, prime.length, _p);
        ModularInt.fromBytes(order, 0, order.length, _n);
        CurveParameters.loadElement(baseX, _p, _gx);
        CurveParameters.loadElement(baseY, _p, _gy);
        CurveParameters.loadElement(coefficientA, _p, _curveA);
        CurveParameters.loadElement(coefficientB, _p, _curveB);
        // Byte length of the order, rounded up: a 256-bit order gives (256 + 7) >> 3 = 32, and a
        // 521-bit order gives 66. It sets the width of r and s and the size of the random nonce.
        int keyLengthBytes = (ModularInt.bitLength(_n) + 7) >> 3;
        ModularInt.fromBytes(rgbHash, 0, rgbHash.length, _e);
        ModularInt.fromBytes(privateScalar, 0, privateScalar.length, _d);

        // Only signature mode 1 with legacyEncoding reduces the hash; every other combination
        // truncates it. Reduction changes e only when e >= n, while truncation depends on the
        // hash's byte length, not its value.
        if (this.signatureMode == 1 && this.legacyEncoding)
        {
            // Reduce the hash value modulo the order.
            if (ModularInt.isGreaterOrEqual(_e, _n))
            {
                ModularInt.mod(_e, _n, _t);
                ModularInt.copy(_e, _t);
            }
        }
        else
        {
            // Keeps as many of the hash's leftmost bits as the order has. A 64-byte hash with a
            // 256-bit order shifts out 512 - 256 = 256 bits; a 32-byte hash with a 384-bit order
            // gives a negative count and no shift.
            int dwTruncateBits =
                (rgbHash.length << 3) - ModularInt.bitLength(_n);

            // Truncate the hash value.
            if (dwTruncateBits > 0)
            {
                ModularInt.shiftRight(_e, dwTruncateBits);
            }
        }

        do
        {
            // Random nonce, reduced modulo the order.
            ModularInt.randomize(_k, (keyLengthBytes + 3) >> 2);

            ModularInt.mod(_k, _n, _t);
            if (ModularInt.isZero(_t))
            {
                // A zero residue becomes 0 + 1 = 1 here rather than causing a new draw; any other
                // residue is copied back into _k.
                ModularInt.addWord(_t, 1, _k);
            }
            else
            {
                ModularInt.copy(_k, _t);
            }
            
            // Elliptic-curve point multiplication.
            if (fieldType == 24577)
            {
                // fieldType 24577 selects multiplyGfp and 24578 selects multiplyGf2m; any other
                // value throws. The nonce times the point (_gx, _gy) lands in _x1 and _y1, and
                // only _x1 feeds r.
                PointArithmetic.multiplyGfp(_gx, _gy, _p, _curveA, _k, wordCount, _x1, _y1);
            }
            else if (fieldType == 24578)
            {
                PointArithmetic.multiplyGf2m(_gx, _gy, _curveA, _curveB, _p, _k, wordCount, _x1, _y1);
            }
            else
            {
                throw new CryptoKeyException("Unsupported field");
            }
            
            // r is the x coordinate reduced modulo n. The loop draws a fresh nonce whenever this
            // gives zero, so r is non-zero when the loop exits.
            ModularInt.mod(_x1, _n, _r);
        } while (ModularInt.isZero(_r));
        
        // The inverse of the nonce modulo n is what the next steps read from _kInverse; _t is only
        // scratch here.
        ModularInt.modInverse(_k, _n, _t, _kInverse);

        // Calculate signature.
        ModularInt.multiply(_d, _r, _y1);
        // _y1 and _x1 are reused as scratch: d*r goes into _y1, plus e into _x1, times the nonce
        // inverse into _y1, and only the last step reduces modulo n into _s.
        ModularInt.add(_y1, _e, _x1);
        ModularInt.multiply(_x1, _kInverse, _y1);
        ModularInt.mod(_y1, _n, _s);

        // Both values are written at the order's byte length, so with a 32-byte order mode 0 gives
        // 32 + 32 = 64 bytes with r first.
        byte[] r = PointArithmetic.toBytes(_r, keyLengthBytes);
        byte[] s = PointArithmetic.toBytes(_s, keyLengthBytes);
        
        byte[] signature;
        
        if (this.signatureMode == 0)
        {
            signature = new byte[r.length + s.length];
            System.arraycopy(r, 0, signature, 0, r.length);
            System.arraycopy(s, 0, signature, r.length, s.length);		
        }
        else
        {
            signature = CryptoUtils.encodeSignature(r, s);
        }

        return signature;
    }

    /**
     * Checks an ECDSA signature against a hash. It accepts an encoded r and s or a raw
     * concatenation, and rejects r or s outside 1..n-1. It computes w = s⁻¹ mod n, u1 = e*w and u2
     * = r*w, and adds u1 times the base point to u2 times the public point. The signature is
     * accepted only when that sum's x coordinate modulo n equals r; most malformed input gives
     * false rather than an exception.
     */
    private boolean ecdsaVerify(byte[] rgbHash, byte[] dsig) throws CryptoKeyException
    {
        CurveParameters curveParams = this.keyParams.getParameters();
        // Runs before the byte checks below, so a missing curve is reported as invalid curve
        // parameters rather than bad key material.
        validateParams();

        boolean isDerEncoded;
        SignatureComponents components = new SignatureComponents();

        isDerEncoded = CryptoUtils.decodeSignature(dsig, components);
        if(!isDerEncoded)
        {
            // If the signature can't be parsed as BER, assume it's raw format.
            int length = this.keyParams.getKeyLength();
            // The raw form splits at the key length: with length 32, a 64-byte signature gives r
            // from bytes 0..31 and s from bytes 32..63. A signature no longer than the key length
            // leaves no bytes for s and is rejected; s takes all remaining bytes, so it may be
            // longer than r.
            int sLength = dsig.length - length;
            if (sLength <= 0) return false;
            components.r = new byte[length];
            System.arraycopy(dsig, 0, components.r, 0, length);
            components.s = new byte[sLength];
            System.arraycopy(dsig, length, components.s, 0, sLength);
        }

        byte[] order = curveParams.order;
        byte[] coefficientA = curveParams.coefficientA;
        byte[] coefficientB = curveParams.coefficientB;
        byte[] prime  = curveParams.prime;
        byte[] baseX  = curveParams.baseX;
        byte[] baseY  = curveParams.baseY;
        byte[] px = this.keyParams.publicX;
        byte[] py = this.keyParams.publicY;
        int wordCount = curveParams.wordCount;
        int fieldType = curveParams.fieldType;

        if (order == null || order.length == 0 ||
            coefficientA == null || coefficientA.length == 0 ||
            coefficientB == null || coefficientB.length == 0 ||
            prime  == null || prime.length == 0 ||
            baseX  == null || baseX.length == 0 ||
            baseY  == null || baseY.length == 0 ||
            px  == null || px.length == 0 ||
            py  == null || py.length == 0)
        {
            throw new CryptoKeyException("Bad key material.");
        }

        ModularInt _e = new ModularInt();
        ModularInt _gx = new ModularInt();
        ModularInt _gy = new ModularInt();
        ModularInt _curveA = new ModularInt();
        ModularInt _curveB = new ModularInt();
        ModularInt _n = new ModularInt();
        ModularInt _p = new ModularInt();
        ModularInt _qx = new ModularInt();
        ModularInt _qy = new ModularInt();
        ModularInt _r = new ModularInt();
        ModularInt _s = new ModularInt();
        ModularInt _w = new ModularInt();
        ModularInt _u1x = new ModularInt();
        ModularInt _u1y = new ModularInt();
        ModularInt _u2x = new ModularInt();
        ModularInt _u2y = new ModularInt();
        ModularInt _u1 = new ModularInt();
        ModularInt _u2 = new ModularInt();
        ModularInt _t = new ModularInt();

        ModularInt.fromBytes(prime, 0, prime.length, _p);
        ModularInt.fromBytes(order, 0, order.length, _n);
        CurveParameters.loadElement(baseX, _p, _gx);
        CurveParameters.loadElement(baseY, _p, _gy);
        CurveParameters.loadElement(coefficientA, _p, _curveA);
        CurveParameters.loadElement(coefficientB, _p, _curveB);

        // Public coordinates are bounded by the prime's byte length, not the order's; a coordinate
        // longer than that makes verification fail rather than throw.
        int keyLengthBytes = (ModularInt.bitLength(_p) + 7) >> 3;
        if (px.length > keyLengthBytes || py.length > keyLengthBytes)
        {
            return false;
        }
        
        CurveParameters.loadElement(px, _p, _qx);
        CurveParameters.loadElement(py, _p, _qy);
        
        ModularInt.fromBytes(rgbHash, 0, rgbHash.length, _e);
        ModularInt.fromBytes(components.r, 0, components.r.length, _r);
        ModularInt.fromBytes(components.s, 0, components.s.length, _s);

        // Unlike ecdsaSign, the choice here follows the signature's format, not signatureMode. A
        // raw signature with legacyEncoding gets the hash reduced modulo n; an encoded signature
        // always gets it truncated to the order's bit length.
        if (!isDerEncoded && this.legacyEncoding)
        {
            // Reduce the hash value modulo the order.
            if (ModularInt.isGreaterOrEqual(_e, _n))
            {
                ModularInt.mod(_e, _n, _t);
                ModularInt.copy(_e, _t);
            }
        }
        else
        {
            int dwTruncateBits =
                (rgbHash.length << 3) - ModularInt.bitLength(_n);
    
            // Truncate the hash value.
            if (dwTruncateBits > 0)
            {
                ModularInt.shiftRight(_e, dwTruncateBits);
            }
        }
        
        // Check signature.
        if (ModularInt.isGreaterOrEqual(_r, _n) || ModularInt.isGreaterOrEqual(_s, _n) ||
            ModularInt.isZero(_r) || ModularInt.isZero(_s))
        {
            // r and s must both lie in 1..n-1; a zero or out-of-range value fails here, before the
            // inversion of s.
            return false;
        }

        // w is the inverse of s modulo n, and u1 = e*w mod n is the multiplier for the base point.
        ModularInt.modInverse(_s, _n, _t, _w);
        ModularInt.multiply(_w, _e, _t);
        ModularInt.mod(_t, _n, _u1);

        // Multiply with the r component.
        ModularInt.multiply(_w, _r, _t);
        // u2 = r*w mod n is the multiplier for the public point Q.
        ModularInt.mod(_t, _n, _u2);

        // Computes u1 * (_gx, _gy) + u2 * Q. The sum overwrites _gx and _gy, so the base point
        // values are gone after this block.
        if (fieldType == 24577)
        {
            PointArithmetic.multiplyGfp(_gx, _gy, _p, _curveA,
                _u1, wordCount, _u1x, _u1y);
            PointArithmetic.multiplyGfp(_qx, _qy, _p, _curveA,
                _u2, wordCount, _u2x, _u2y);
            PointArithmetic.addGfp(_u1x, _u1y, _u2x, _u2y,
                _p, _curveA, wordCount, _gx, _gy);
        }
        else
        {
            if (fieldType == 24578)
            {
                PointArithmetic.multiplyGf2m(_gx, _gy, _curveA, _curveB, _p, _u1, wordCount, _u1x, _u1y);
                PointArithmetic.multiplyGf2m(_qx, _qy, _curveA, _curveB, _p, _u2, wordCount, _u2x, _u2y);
                PointArithmetic.addGf2m(_u1x, _u1y, _u2x, _u2y, _curveA, _p, wordCount, _gx, _gy);
            }
            else
            {
                throw new CryptoKeyException("Unsupported field");
            }
        }
        // Check infinity.
        if (_gx.size == 0)
        {
            // A sum of size zero is treated as the point at infinity and never matches r.
            return false;
        }
        // Only the x coordinate of the sum is compared, after reduction modulo n, with the r taken
        // from the signature.
        ModularInt.mod(_gx, _n, _t);
        // Done.
        return ModularInt.isEqual(_t, _r);
    }

    /**
     * Multiplies the peer's public point by the secret scalar and returns the resulting x
     * coordinate as bytes. X25519 and X448 keys use CurveOps on publicKey and return 32 or 56
     * bytes; other curves read publicX and publicY. When validate is set and the curve's cofactor
     * exceeds 1, the scalar is first multiplied by the cofactor.
     */
    public static byte[] deriveSharedSecret(byte[] secret, CurveKeyPair keyParams, boolean validate) throws CryptoKeyException
    {
        byte[] sec = null;

        // Fast 25519.
        if (keyParams.isX25519())
        {
            sec = new byte[32];
            CurveOps.x25519(secret, keyParams.publicKey, sec);
            return sec;
        }

        if (keyParams.isX448())
        {
            sec = new byte[56];
            CurveOps.x448(secret, keyParams.publicKey, sec);
            return sec;
        }

        CurveParameters curveParams = keyParams.getParameters();

        byte[] px = keyParams.publicX;
        byte[] py = keyParams.publicY;
        byte[] p_prime = curveParams.prime;
        byte[] order = curveParams.order;
        byte[] a = curveParams.coefficientA;
        byte[] b = curveParams.coefficientB;
        int wordCount = curveParams.wordCount;
        int fieldType = curveParams.fieldType;

        ModularInt _qx = new ModularInt();
        ModularInt _qy = new ModularInt();
        ModularInt _a = new ModularInt();
        ModularInt _b = new ModularInt();
        ModularInt _n = new ModularInt();
        ModularInt _p = new ModularInt();
        ModularInt _k = new ModularInt();
        ModularInt _x = new ModularInt();
        ModularInt _y = new ModularInt();

        // Unlike the ECDSA methods, every value here, coordinates and coefficients included, is
        // read with fromBytes and not through loadElement.
        ModularInt.fromBytes(px, 0, px.length, _qx);
        ModularInt.fromBytes(py, 0, py.length, _qy);
        ModularInt.fromBytes(p_prime, 0, p_prime.length, _p);
        ModularInt.fromBytes(secret, 0, secret.length, _k);
        ModularInt.fromBytes(order, 0, order.length, _n);
        ModularInt.fromBytes(a, 0, a.length, _a);
        ModularInt.fromBytes(b, 0, b.length, _b);

        // With validate false the scalar is used as given, whatever the cofactor.
        if (validate)
        {
            // Multiply by the cofactor to eliminate small subgroup attacks.
            if (curveParams.cofactor > 1)
            {
                // Multiplies k by the cofactor through repeated addition: _k0 keeps the original
                // and cofactor - 1 additions follow, so a cofactor of 4 gives k + k + k + k = 4k.
                // The sum is not reduced modulo n.
                ModularInt _k0 = new ModularInt();
                ModularInt.copy(_k0, _k);
                for (int i = 1; i < curveParams.cofactor; i++)
                {
                    ModularInt.add(_k, _k0, _k);
                }
            }
        }

        if (fieldType == 24577)
        {
            PointArithmetic.multiplyGfp(_qx, _qy, _p, _a, _k, wordCount, _x, _y);
        }
        else
        {
            if (fieldType == 24578)
            {
                PointArithmetic.multiplyGf2m(_qx, _qy, _a, _b, _p, _k, wordCount, _x, _y);
            }
            else
            {
                throw new CryptoKeyException("Unsupported field");
            }
        }
        
        // Writes x at its full stored width of size * 4 bytes, then keeps the low-order bytes up
        // to the curve's byte length. For a 521-bit curve with x of size 17, 68 bytes are produced
        // and the last (521 + 7) >>> 3 = 66 are kept; a result already that short or shorter is
        // returned unchanged.
        sec = PointArithmetic.toBytes(_x, _x.size * 4);

        int expectedByteLen = (curveParams.getBitLength() + 7) >>> 3;

        if (sec.length > expectedByteLen)
        {
            byte[] result = new byte[expectedByteLen];
            System.arraycopy(sec, sec.length - expectedByteLen, result, 0, result.length);
            sec = result;
        }

        return sec;
    }

    /**
     * Signs with Ed25519 or Ed448 depending on the key. Both key parts must be present and of
     * equal length, and each helper then checks for 32 or 57 bytes. Ed25519 uses prehash when
     * preHashed is set, then plain when contextData is empty, and the context variant otherwise.
     * Ed448 has only prehash and plain, and plain hashes the context even when it is empty; any
     * other curve throws.
     */
    public byte[] signEddsa(byte[] dsrc) throws CryptoKeyException
    {
        byte[] sig;

        if (this.useCng)
        {
            throw new CryptoKeyException("EdDSA is not available in CNG.");
        }

        if (this.keyParams.privateKey == null || this.keyParams.publicKey == null || this.keyParams.privateKey.length != this.keyParams.publicKey.length)
        {
            throw new CryptoKeyException("Bad key material.");
        }

        if (keyParams.isEd25519())
        {
            sig = new byte[64];
            if (isPreHashed())
            {
                // The flag passed is true, so dsrc must already be a 64-byte digest; the helper
                // throws for any other length.
                ed25519phSign(dsrc, 0, dsrc.length, true, this.contextData, this.keyParams.publicKey, this.keyParams.privateKey, sig);
            }
            else if (this.contextData == null || this.contextData.length == 0)
            {
                // Only here does an empty context select a variant that hashes no domain prefix at
                // all; the Ed448 and prehash calls receive contextData as it is.
                ed25519Sign(dsrc, 0, dsrc.length, this.keyParams.publicKey, this.keyParams.privateKey, sig);
            }
            else
            {
                ed25519ctxSign(dsrc, 0, dsrc.length, this.contextData, this.keyParams.publicKey, this.keyParams.privateKey, sig);
            }
       }
       else if (keyParams.isEd448())
       {
           // Ed448 signatures are 114 bytes: a 57-byte point, a 56-byte scalar and a zero byte, in
           // the layout ed448Sign writes.
           sig = new byte[114];
           if (isPreHashed())
           {
               ed448phSign(dsrc, 0, dsrc.length, true, this.contextData, this.keyParams.publicKey, this.keyParams.privateKey, sig);
           }
           else
           {
               ed448Sign(dsrc, 0, dsrc.length, this.contextData, this.keyParams.publicKey, this.keyParams.privateKey, sig);
           }
       }
       else
       {
           throw new CryptoKeyException("Bad key material.");
       }

       return sig;
    }

	/**
	 * Returns false instead of throwing when the public key is missing or not getKeyLength() bytes
	 * long, when the signature has the wrong size for the curve (64 or 114), or when the key is
	 * neither Ed25519 nor Ed448. The variant follows the same rules as signEddsa, so preHashed and
	 * contextData must match those used at signing.
	 */
	public boolean verifyEddsa(byte[] dsrc, byte[] dsig) throws CryptoKeyException
	{
        boolean result = false;

        if (this.useCng)
        {
            throw new CryptoKeyException("EdDSA is not available in CNG.");
        }

        if (this.keyParams.publicKey == null || this.keyParams.publicKey.length != this.keyParams.getKeyLength())
        {
            return result;
        }

        if (keyParams.isEd25519())
        {
            if (dsig.length != 64)
            {
                return result;
            }
            if (isPreHashed())
            {
                result = ed25519phVerify(dsrc, 0, dsrc.length, true, this.contextData, this.keyParams.publicKey, dsig);
            }
            else if (this.contextData == null || this.contextData.length == 0)
            {
                result = ed25519Verify(dsrc, 0, dsrc.length, this.keyParams.publicKey, dsig);
            }
            else
            {
                result = ed25519ctxVerify(dsrc, 0, dsrc.length, this.contextData, this.keyParams.publicKey, dsig);
            }
        }
        else if (keyParams.isEd448())
        {
            if (dsig.length != 114)
            {
                return result;
            }
            if (isPreHashed())
            {
                result = ed448phVerify(dsrc, 0, dsrc.length, true, this.contextData, this.keyParams.publicKey, dsig);
            }
            else
            {
                result = ed448Verify(dsrc, 0, dsrc.length, this.contextData, this.keyParams.publicKey, dsig);
            }
        }
        else
        {
            return result;
        }

        return result;
    }

    /**
     * Converts an encoded signature to raw r followed by s, each fitted by fitToLength to the key
     * length of curveId. Input that decodeSignature cannot parse is returned as the same array and
     * treated as already raw.
     */
    protected static byte[] toRawSignature(byte[] dsig, int curveId)
	{
		SignatureComponents signature = new SignatureComponents();
		boolean berParsed = CryptoUtils.decodeSignature(dsig, signature);
		if (!berParsed)
		{
			return dsig;
		}
        else
        {
            int keySize = CurveKeyPair.keyLengthFor(curveId);
            signature.r = CurveKeyPair.fitToLength(signature.r, keySize);
            signature.s = CurveKeyPair.fitToLength(signature.s, keySize);
            byte[] data = new byte[signature.r.length + signature.s.length];
            System.arraycopy(signature.r, 0, data, 0, signature.r.length);
            System.arraycopy(signature.s, 0, data, signature.r.length, signature.s.length);
            return data;
		}
	}

    private static String CNG_ALG_ECDSA_P256 = "ECDSA_P256";
    private static String CNG_ALG_ECDSA_P384 = "ECDSA_P384";
    private static String CNG_ALG_ECDSA_P521 = "ECDSA_P521";
    private static String CNG_KEY_STORAGE_PROVIDER = "Microsoft Software Key Storage Provider";
    private static int DEFAULT_MODE = 2;
    /**
     * Shared zero-length array used as the default value of contextData.
     */
    private static byte[] EMPTY_BYTES = new byte[0];
    /**
     * DOM_ED25519_PREFIX is hashed first by the Ed25519 context sign and verify pair, and
     * DOM_ED25519PH_PREFIX by the prehash pair. The two tables differ only in their final byte,
     * which keeps the hash inputs of the two modes apart.
     */
    private static final byte[] DOM_ED25519_PREFIX = {
        (byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35,
        (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x6e, (byte)0x6f, (byte)0x20, (byte)0x45, (byte)0x64,
        (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x63, (byte)0x6f,
        (byte)0x6c, (byte)0x6c, (byte)0x69, (byte)0x73, (byte)0x69, (byte)0x6f, (byte)0x6e, (byte)0x73,
        (byte)0x00 };
    private static final byte[] DOM_ED25519PH_PREFIX = {
        (byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35,
        (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x6e, (byte)0x6f, (byte)0x20, (byte)0x45, (byte)0x64,
        (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x63, (byte)0x6f,
        (byte)0x6c, (byte)0x6c, (byte)0x69, (byte)0x73, (byte)0x69, (byte)0x6f, (byte)0x6e, (byte)0x73,
        (byte)0x01 };
    /**
     * Same arrangement for Ed448: the plain pair hashes DOM_ED448_PREFIX, the prehash pair
     * DOM_ED448PH_PREFIX, and again only the last byte differs.
     */
    private static final byte[] DOM_ED448_PREFIX = {
        (byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x34, (byte)0x34, (byte)0x38,
        (byte)0x00 };
    private static final byte[] DOM_ED448PH_PREFIX = {
        (byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x34, (byte)0x34, (byte)0x38,
        (byte)0x01 };
    private static final byte[] DERIVE_PK_LABEL = {
        (byte)0x64, (byte)0x65, (byte)0x72, (byte)0x69, (byte)0x76, 
        (byte)0x65, (byte)0x70, (byte)0x6b };
    private static final byte[] SIGN_NONCE_LABEL = {
        (byte)0x73, (byte)0x69, (byte)0x67, (byte)0x6e,
        (byte)0x6f, (byte)0x6e, (byte)0x63, (byte)0x65 }; 

    public static int ALG_CODE_0 = 0;
	public static int ALG_CODE_1 = 1;
	public static int ALG_CODE_2 = 2;
	public static int ALG_CODE_3 = 3;
	public static int ALG_CODE_4 = 4;
	public static int ALG_CODE_5 = 5;
    public static int ALG_CODE_8 = 8;
    public static int ALG_CODE_9 = 9;
    public static int ALG_CODE_10 = 10;
    public static int ALG_CODE_11 = 11;
    public static int ALG_CODE_12 = 12;

    /**
     * Pure Ed25519 signing with no domain prefix or context. Writes the encoded point R into
     * signature[0..32) and S into signature[32..64); bytes past 64 in a larger array are left
     * alone. The public key is hashed into the challenge as given.
     */
    private static void ed25519Sign(byte[] message, int offset, int count, byte[] pk, byte[] sk, byte[] signature) throws CryptoKeyException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new CryptoKeyException("Bad key parameter length");
        }

        if (signature.length < 64)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        // h = H(sk.k)
        // a = (1 .. cl-1) & h
        // t = CalculateKey(a, pk)
        // r = H(h.prefix && ph.m)
        // R = CalculateKey(r, t)
        // x = H(R && t && ph.m)
        // s = (r + x * a)

        Ed25519Point R = new Ed25519Point();
        Digest digest = CryptoUtils.getDigest("SHA512");
        // SHA-512 of the 32-byte seed gives 64 bytes: the first 32 are clamped into the signing
        // scalar, and the last 32 are the prefix hashed into the nonce.
        byte[] tmpSk = digest.computeHash(sk, 0, sk.length); // k -> h
        // Clamping clears the low three bits of byte 0, then clears the top bit of byte 31 and
        // sets the bit below it, so 0xFF becomes 0x7F and 0x00 becomes 0x40.
        tmpSk[0] &= (byte)0xF8;
        tmpSk[31] = (byte)((tmpSk[31] & 0x3F) | 0x40);
        // No need to read pk here.
        digest.reset();
        // The digest was just used by computeHash, so it is reset first; the nonce hash then takes
        // the prefix half tmpSk[32..64) followed by the message.
        digest.transformBlock(tmpSk, 32, 32, tmpSk, 32);
        digest.transformFinalBlock(message, offset, count);
        byte[] r = CryptoUtils.getHash(digest);
        // r is reduced by reduceScalar before the base-point multiplication, and the same reduced
        // r is later fed to computeS.
        CurveOps.reduceScalar(r);
        CurveOps.scalarMultBase(R, r);
        CurveOps.encodePoint(signature, R);

        digest.reset();
        // The challenge hashes R as just written into the signature buffer, so R must be encoded
        // before this step.
        digest.transformBlock(signature, 0, 32, signature, 0); // R
        digest.transformBlock(pk, 0, 32, pk, 0); // t
        digest.transformFinalBlock(message, offset, count);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        // computeS combines the challenge h, the clamped scalar in tmpSk and r, and writes S after
        // the 32 bytes of R.
        CurveOps.computeS(signature, 32, h, tmpSk, r); // S
    }

    /**
     * Ed25519 with a context that must hold 1 to 255 bytes. Both the nonce hash and the challenge
     * hash begin with DOM_ED25519_PREFIX, the encoded context length and the context, so the same
     * message signed under another context gives a different signature.
     */
    private static void ed25519ctxSign(byte[] message, int offset, int count, byte[] context, byte[] pk, byte[] sk, byte[] signature) throws CryptoKeyException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new CryptoKeyException("Bad key parameter length");
        }

        if (context.length == 0 || context.length > 255)
        {
            throw new CryptoKeyException("Bad context parameter length");
        }

        if (signature.length < 64)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        Ed25519Point R = new Ed25519Point();
        Digest digest = CryptoUtils.getDigest("SHA512");
        // Same seed hash and clamping as ed25519Sign; this computeHash overload takes the whole
        // array.
        byte[] tmpSk = digest.computeHash(sk);
        tmpSk[0] &= (byte)0xF8;
        tmpSk[31] = (byte)((tmpSk[31] & 0x3F) | 0x40);

        // r = H(h.prefix && cl && ph.m)
        digest.reset();
        digest.transformBlock(DOM_ED25519_PREFIX, 0, DOM_ED25519_PREFIX.length, DOM_ED25519_PREFIX, 0);
        // Computed once and reused in the challenge hash below, so both hashes carry identical
        // domain bytes.
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(tmpSk, 32, 32, tmpSk, 32);
        digest.transformFinalBlock(message, offset, count);
        byte[] r = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(r);
        CurveOps.scalarMultBase(R, r);
        CurveOps.encodePoint(signature, R);

        // h = H(R && cl && t && ph.m)
        digest.reset();
        digest.transformBlock(DOM_ED25519_PREFIX, 0, DOM_ED25519_PREFIX.length, DOM_ED25519_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 32, signature, 0); // R
        digest.transformBlock(pk, 0, 32, pk, 0); // t
        digest.transformFinalBlock(message, offset, count);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        CurveOps.computeS(signature, 32, h, tmpSk, r);	// S
    }

    /**
     * Ed25519 prehash signing. With phFlag true the input must be a 64-byte digest and is copied;
     * otherwise the message is hashed here with SHA-512. The context may be empty but not over 255
     * bytes, and both hashes start with DOM_ED25519PH_PREFIX. The caller in this class passes
     * true.
     */
    private static void ed25519phSign(byte[] message, int offset, int count, Boolean phFlag, byte[] context, byte[] pk, byte[] sk, byte[] signature) throws CryptoKeyException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new CryptoKeyException("Bad key parameter length");
        }

        if (context.length > 255)
        {
            throw new CryptoKeyException("Bad context parameter length");
        }

        if (signature.length < 64)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        Ed25519Point R = new Ed25519Point();
        Digest digest = CryptoUtils.getDigest("SHA512");
        byte[] digestValue;

        if (phFlag)
        {
            if (count != 64)
            {
                throw new CryptoKeyException("Bad message hash length");
            }
            digestValue = new byte[count];
            System.arraycopy(message, offset, digestValue, 0, count);
        }
        else
        {
            digestValue = digest.computeHash(message, offset, count);
            // Reset so the same digest object can hash the secret key next.
            digest.reset();
        }

        byte[] tmpSk = digest.computeHash(sk, 0, sk.length);
        tmpSk[0] &= (byte)0xF8;
        tmpSk[31] = (byte)((tmpSk[31] & 0x3F) | 0x40);

        // r = H(h.prefix && cl && ph.m)
        digest.reset();
        digest.transformBlock(DOM_ED25519PH_PREFIX, 0, DOM_ED25519PH_PREFIX.length, DOM_ED25519PH_PREFIX, 0);
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(tmpSk, 32, 32, tmpSk, 32);
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] r = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(r);
        CurveOps.scalarMultBase(R, r);
        CurveOps.encodePoint(signature, R);

        // h = H(R && cl && t && ph.m)
        digest.reset();
        digest.transformBlock(DOM_ED25519PH_PREFIX, 0, DOM_ED25519PH_PREFIX.length, DOM_ED25519PH_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 32, signature, 0); // R
        digest.transformBlock(pk, 0, 32, pk, 0); // t
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        CurveOps.computeS(signature, 32, h, tmpSk, r);	// S
    }

	/**
	 * Pure Ed25519 verification; wrong key or signature lengths throw rather than return false.
	 * The signature is rejected when any of the top three bits of its last byte is set or the
	 * public key does not decode. Otherwise the reduced challenge h, the second half of the
	 * signature and the key point go to doubleScalarMult, and the encoded result must equal the
	 * first 32 bytes of the signature.
	 */
	private static Boolean ed25519Verify(byte[] message, int offset, int count, byte[] pk, byte[] signature) throws CryptoKeyException
	{
		if (pk.length != 32)
		{
			throw new CryptoKeyException("Bad public key parameter length");
		}

		if (signature.length != 64)
		{
			throw new CryptoKeyException("Bad signature parameter length");
		}

        // compare(S, 0) ?
        // compare(S, q) ?
        // compare(h, 0) ?
        // compare(h, q) ?
        //
        // h = H(R && t && ph.m)
        // R2 = CalculateKey(S, t, h)
        // (r == R2) ?
        // true : false

        Ed25519Point t = new Ed25519Point();
        Ed25519Scalar S = new Ed25519Scalar();
        Digest digest = CryptoUtils.getDigest("SHA512");

        // (byte)0xE0 masks the top three bits of the last byte, so a last byte of 0x1F passes and
        // 0x20 fails.
        if ((signature[63] & (byte)0xE0) != 0 || !CurveOps.decodePoint(t, pk))
        {
            return false;
        }
		
        // r receives bytes 32..63 of the signature, the half after the encoded point, and is
        // passed as the last argument of doubleScalarMult.
        byte[] r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);

        // The digest is fresh, so no reset is needed. The challenge hashes the first 32 signature
        // bytes, the public key and the message in the same order as ed25519Sign.
        digest.transformBlock(signature, 0, 32, signature, 0);
        digest.transformBlock(pk, 0, 32, pk, 0);
        digest.transformFinalBlock(message, offset, count);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        // r is reallocated to hold the encoded result, which is then compared with the stored
        // point bytes signature[0..32).
        CurveOps.doubleScalarMult(S, h, t, r);
        r = new byte[32];
        CurveOps.encodeResult(r, S);
        // Returns false at the first differing byte; all 32 must match for true.
        for (int i = 0; i < 32; i++)
        {
            if (r[i] != signature[i])
            {
                return false;
            }
        }
		
        return true;
	}

	/**
	 * Context variant of ed25519Verify: the same checks plus a context of 1 to 255 bytes. The
	 * challenge hash begins with DOM_ED25519_PREFIX, the encoded length and the context, mirroring
	 * ed25519ctxSign.
	 */
	private static Boolean ed25519ctxVerify(byte[] message, int offset, int count, byte[] context, byte[] pk, byte[] signature) throws CryptoKeyException
	{
		if (pk.length != 32)
		{
			throw new CryptoKeyException("Bad public key parameter length");
		}

		if (signature.length != 64)
		{
			throw new CryptoKeyException("Bad signature parameter length");
		}

		if (context.length == 0 || context.length > 255)
		{
			throw new CryptoKeyException("Bad context parameter length");
		}

        Ed25519Point t = new Ed25519Point();
        Ed25519Scalar S = new Ed25519Scalar();
        Digest digest = CryptoUtils.getDigest("SHA512");

        if ((signature[63] & (byte)0xE0) != 0 || !CurveOps.decodePoint(t, pk))
        {
            return false;
        }

        byte[] r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);

        // h = H(r.domain && cl && context && t && ph.m)
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(DOM_ED25519_PREFIX, 0, DOM_ED25519_PREFIX.length, DOM_ED25519_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 32, signature, 0);
        digest.transformBlock(pk, 0, 32, pk, 0);
        digest.transformFinalBlock(message, offset, count);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        CurveOps.doubleScalarMult(S, h, t, r);
        r = new byte[32];
        CurveOps.encodeResult(r, S);
        for (int i = 0; i < 32; i++)
        {
            if (r[i] != signature[i])
            {
                return false;
            }
        }
		
        return true;
	}

	/**
	 * Prehash variant: the context may be empty, and the signature and key are screened before any
	 * hashing. The message digest is either the 64 bytes given (phFlag true) or SHA-512 over the
	 * message, and the challenge then starts with DOM_ED25519PH_PREFIX as in ed25519phSign.
	 */
	private static Boolean ed25519phVerify(byte[] message, int offset, int count, Boolean phFlag, byte[] context, byte[] pk, byte[] signature) throws CryptoKeyException
	{
		if (pk.length != 32)
		{
			throw new CryptoKeyException("Bad public key parameter length");
		}

		if (signature.length != 64)
		{
			throw new CryptoKeyException("Bad signature parameter length");
		}

		if (context.length > 255)
		{
			throw new CryptoKeyException("Bad context parameter length");
		}
        
        Ed25519Point t = new Ed25519Point();
        Ed25519Scalar S = new Ed25519Scalar();

        if ((signature[63] & (byte)0xE0) != 0 || !CurveOps.decodePoint(t, pk))
        {
            return false;
        }

        Digest digest = CryptoUtils.getDigest("SHA512");
        byte[] digestValue;

        if (phFlag)
        {
            if (count != 64)
            {
                throw new CryptoKeyException("Bad message hash length");
            }
            digestValue = new byte[count];
            System.arraycopy(message, offset, digestValue, 0, count);
        }
        else
        {
            digestValue = digest.computeHash(message, offset, count);
            // Reset so the challenge hash below starts empty after the message digest has been
            // computed.
            digest.reset();
        }
		
        byte[] r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);

        // h = H(r.domain && cl && context && r && t && ph.m)
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(DOM_ED25519PH_PREFIX, 0, DOM_ED25519PH_PREFIX.length, DOM_ED25519PH_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 32, signature, 0);
        digest.transformBlock(pk, 0, 32, pk, 0);
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] h = CryptoUtils.getHash(digest);
        CurveOps.reduceScalar(h);
        CurveOps.doubleScalarMult(S, h, t, r);
        r = new byte[32];
        CurveOps.encodeResult(r, S);
        for (int i = 0; i < 32; i++)
        {
            if (r[i] != signature[i])
            {
                return false;
            }
        }
		
        return true;
	}

    /**
     * Ed448 signing with SHAKE. The context may be empty and is always hashed after
     * DOM_ED448_PREFIX and its encoded length. The output is the 57-byte point R, the 56-byte
     * scalar at offset 57 and a zero byte at 113, so the array must be exactly 114 bytes.
     */
    private static void ed448Sign(byte[] message, int offset, int messageLength, byte[] context, byte[] pk, byte[] sk, byte[] signature) throws CryptoKeyException
    {
        if (sk.length != 57 || pk.length != 57)
        {
            throw new CryptoKeyException("Bad key parameter length");
        }

        if (context.length > 255)
        {
            throw new CryptoKeyException("Bad context parameter length");
        }

        if (signature.length != 114)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        Ed448Point R = new Ed448Point();

        // h = H(sk.k)
        ShakeDigest digest = new ShakeDigest();

        // 114 * 8 = 912 output bits, which is 114 bytes: the first 57 hold the scalar to clamp,
        // and the last 57 are the nonce prefix.
        digest.setOutputBits(114 * 8);
        byte[] tmpSk = digest.computeHash(sk, 0, sk.length); // k -> h
        // Clamping clears the two low bits of byte 0 and sets the top bit of byte 55.
        tmpSk[0] &= (byte)0xFC;
        tmpSk[55] |= (byte)0x80;
        // 14 ints of 32 bits hold the 448-bit scalar decoded from the clamped bytes.
        int[] hash = new int[14];
        CurveOps.decodeScalar448(hash, tmpSk);

        // r = H(h.domain && ph && cl && context && h.prefix && ph.m)
        digest.reset();
        // 57 * 16 = 912 bits again, the same 114-byte output, for both the nonce hash and the
        // challenge hash.
        digest.setOutputBits(57 * 16);
        digest.transformBlock(DOM_ED448_PREFIX, 0, DOM_ED448_PREFIX.length, DOM_ED448_PREFIX, 0);
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        // The prefix is tmpSk[57..114), the half not used for the scalar.
        digest.transformBlock(tmpSk, 57, 57, tmpSk, 57); // prefix
        digest.transformFinalBlock(message, offset, messageLength);
        byte[] r = CryptoUtils.getHash(digest);
        int[] r_int = new int[14];
        CurveOps.reduceScalar448(r_int, r, r.length);
        CurveOps.scalarMultBase448(R, r_int);
        CurveOps.encodePoint448(signature, R);

        // h = H(R && t && ph.m)
        digest.reset();
        digest.setOutputBits(57 * 16);
        digest.transformBlock(DOM_ED448_PREFIX, 0, DOM_ED448_PREFIX.length, DOM_ED448_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 57, signature, 0); // R
        digest.transformBlock(pk, 0, 57, pk, 0); // t
        digest.transformFinalBlock(message, offset, messageLength);
        byte[] h = CryptoUtils.getHash(digest);
        int[] h_int = new int[14];
        CurveOps.reduceScalar448(h_int, h, h.length);
        // S
        CurveOps.mulAdd448(r_int, 14, h_int, 14, hash, 14, -1);
        // The mulAdd448 call above combines r_int, h_int and the secret scalar in hash and leaves
        // the result in r_int, which encodeScalar448 writes as 56 bytes right after R.
        byte[] tmpSig = new byte[56];
        CurveOps.encodeScalar448(tmpSig, r_int, 56);
        System.arraycopy(tmpSig, 0, signature, 57, 56);
        // The last byte of every signature made here is zero, and both Ed448 verifiers reject any
        // signature whose last byte is not.
        signature[113] = 0x00;
    }

    /**
     * Ed448 prehash signing, the same as ed448Sign except in two respects. The hashed message is a
     * 64-byte digest, taken from the input when phFlag is true or computed from 512 bits of SHAKE
     * output otherwise. The domain prefix is DOM_ED448PH_PREFIX.
     */
    private static void ed448phSign(byte[] message, int offset, int messageLength, Boolean phFlag, byte[] context, byte[] pk, byte[] sk, byte[] signature) throws CryptoKeyException
    {
        if (sk.length != 57 || pk.length != 57)
        {
            throw new CryptoKeyException("Bad key parameter length");
        }

        if (context.length > 255)
        {
            throw new CryptoKeyException("Bad context parameter length");
        }

        if (signature.length != 114)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        Ed448Point R = new Ed448Point();

        // h = H(sk.k)
        ShakeDigest digest = new ShakeDigest();
        byte[] digestValue;

        if (phFlag)
        {
            if (messageLength != 64)
            {
                throw new CryptoKeyException("Bad message hash length");
            }
            digestValue = new byte[messageLength];
            System.arraycopy(message, offset, digestValue, 0, messageLength);
        }
        else
        {
            digest.setOutputBits(64 * 8);
            digestValue = digest.computeHash(message, offset, messageLength);
        }

        // The digest may have been used for the message above, so it is reset before hashing the
        // key, and every later use sets its own output length.
        digest.reset();
        digest.setOutputBits(114 * 8);
        byte[] tmpSk = digest.computeHash(sk, 0, sk.length); // k -> h
        tmpSk[0] &= (byte)0xFC;
        tmpSk[55] |= (byte)0x80;
        int[] hash = new int[14];
        CurveOps.decodeScalar448(hash, tmpSk);

        // r = H(h.domain && ph && cl && context && h.prefix && ph.m)
        digest.reset();
        digest.setOutputBits(57 * 16);
        digest.transformBlock(DOM_ED448PH_PREFIX, 0, DOM_ED448PH_PREFIX.length, DOM_ED448PH_PREFIX, 0);
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(tmpSk, 57, 57, tmpSk, 57); // prefix
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] r = CryptoUtils.getHash(digest);
        int[] r_int = new int[14];
        CurveOps.reduceScalar448(r_int, r, r.length);
        CurveOps.scalarMultBase448(R, r_int);
        CurveOps.encodePoint448(signature, R);

        // h = H(R && t && ph.m)
        digest.reset();
        digest.setOutputBits(57 * 16);
        digest.transformBlock(DOM_ED448PH_PREFIX, 0, DOM_ED448PH_PREFIX.length, DOM_ED448PH_PREFIX, 0);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 57, signature, 0); // R
        digest.transformBlock(pk, 0, 57, pk, 0); // t
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] h = CryptoUtils.getHash(digest);
        int[] h_int = new int[14];
        CurveOps.reduceScalar448(h_int, h, h.length);
        // S
        CurveOps.mulAdd448(r_int, 14, h_int, 14, hash, 14, -1);
        byte[] tmpSig = new byte[56];
        CurveOps.encodeScalar448(tmpSig, r_int, 56);
        System.arraycopy(tmpSig, 0, signature, 57, 56);
        signature[113] = 0x00;
    }

    /**
     * Ed448 verification. It rejects the signature when byte 113 is non-zero, when the public key
     * or the first 57 signature bytes do not decode as points, or when the scalar in the bytes
     * after offset 57 fails decodeScalar448. Then h is the 114-byte SHAKE output over the domain
     * prefix, context, R, key and message. The check is that the base point times that scalar
     * equals R plus h times the public point.
     */
    private static Boolean ed448Verify(byte[] message, int offset, int messageLength, byte[] context, byte[] pk, byte[] signature) throws CryptoKeyException
    {
        if (pk.length != 57)
        {
            throw new CryptoKeyException("Bad public key parameter length");
        }

        if (signature.length != 114)
        {
            throw new CryptoKeyException("Bad signature parameter length");
        }

        if (context.length > 255)
        {
            throw new CryptoKeyException("Bad context parameter length");
        }

		// compare(S, 0) ?
		// compare(S, q) ?
		// compare(h, 0) ?
		// compare(h, q) ?
		//
		// h = H(r.domain && ph && cl && context && R && t && ph.m)
        // R2 = CalculateKey(S, t, h)
        // (r == R2) ?
        // true : false

        BigIntHolder sumPoint = new BigIntHolder();
        BigIntHolder rExtended = new BigIntHolder();
        BigIntHolder sbPoint = new BigIntHolder();
        ScalarField rPrecomputed = new ScalarField();

        Ed448Point publicPoint = new Ed448Point();
        Ed448Point rPoint = new Ed448Point();
        if (signature[113] != 0 || !CurveOps.decodePoint448(publicPoint, pk) || !CurveOps.decodePoint448(rPoint, signature))
		{
			return false;
		}

        // r takes all 57 bytes after R, including the trailing zero byte, and r_int receives its
        // decoded scalar; a zero return from decodeScalar448 rejects the signature.
        byte[] r = new byte[57];
        int[] r_int = new int[14];
        System.arraycopy(signature, 57, r, 0, 57);
        int decodeResult = CurveOps.decodeScalar448(r_int, r);
        if (decodeResult == 0)
        {
            return false;
        }
		
        // h = H(r.domain && ph && cl && context && r && t && ph.m)
        ShakeDigest digest = new ShakeDigest();
        // The challenge uses the same 912-bit output length as the signer and hashes R and the key
        // in the same order.
        digest.setOutputBits(114 * 8);
        digest.transformBlock(DOM_ED448_PREFIX, 0, DOM_ED448_PREFIX.length, DOM_ED448_PREFIX, 0);
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 57, signature, 0);
        digest.transformBlock(pk, 0, 57, pk, 0);
        digest.transformFinalBlock(message, offset, messageLength);
        byte[] h = CryptoUtils.getHash(digest);
        int[] h_int = new int[14];
        CurveOps.reduceScalar448(h_int, h, h.length);

        int[] s_int = new int[14];
        CurveOps.decodeScalar448(s_int, signature);

        // Left side: the base point times r_int over 448 bits. Right side: the public point times
        // h, plus R after precompute448. Both are normalized before pointsEqual448 compares them.
        CurveOps.scalarMultBaseBits448(sbPoint, r_int, 448);
        CurveOps.toExtended448(sumPoint, publicPoint);
        CurveOps.scalarMult448(sumPoint, h_int);
        CurveOps.toExtended448(rExtended, rPoint);
        CurveOps.precompute448(rPrecomputed, rExtended);
        CurveOps.addPoint448(sumPoint, rPrecomputed);
        // compare
        CurveOps.normalize448(sbPoint);
        CurveOps.normalize448(sumPoint);

        return CurveOps.pointsEqual448(sumPoint, sbPoint);
    }

    /**
     * Prehash form of ed448Verify. The same point and scalar checks run before any hashing, and
     * the 64-byte message digest comes from the input (phFlag true) or from SHAKE with 512 output
     * bits. The challenge starts with DOM_ED448PH_PREFIX, matching ed448phSign.
     */
    private static Boolean ed448phVerify(byte[] message, int offset, int messageLength, Boolean phFlag, byte[] context, byte[] pk, byte[] signature) throws CryptoKeyException
	{
		if (pk.length != 57)
		{
			throw new CryptoKeyException("Bad public key parameter length");
		}

		if (signature.length != 114)
		{
			throw new CryptoKeyException("Bad signature parameter length");
		}

		if (context.length > 255)
		{
			throw new CryptoKeyException("Bad context parameter length");
		}

        BigIntHolder sumPoint = new BigIntHolder();
        BigIntHolder rExtended = new BigIntHolder();
        BigIntHolder sbPoint = new BigIntHolder();
        ScalarField rPrecomputed = new ScalarField();

        Ed448Point publicPoint = new Ed448Point();
        Ed448Point rPoint = new Ed448Point();
        if (signature[113] != 0 || !CurveOps.decodePoint448(publicPoint, pk) || !CurveOps.decodePoint448(rPoint, signature))
        {
            return false;
        }
        
        byte[] r = new byte[57];
        int[] r_int = new int[14];
        System.arraycopy(signature, 57, r, 0, 57);
        int decodeResult = CurveOps.decodeScalar448(r_int, r);
        if (decodeResult == 0)
        {
            return false;
        }

        byte[] digestValue;
        ShakeDigest digest = new ShakeDigest();
        if (phFlag)
        {
            if (messageLength != 64)
            {
                throw new CryptoKeyException("Bad message hash length");
            }
            digestValue = new byte[messageLength];
            System.arraycopy(message, offset, digestValue, 0, messageLength);
        }
        else
        {
            digest.setOutputBits(64 * 8);
            digestValue = digest.computeHash(message, offset, messageLength);
        }

        // h = H(r.domain && ph && cl && context && r && t && ph.m)
        digest.reset();
        // The output length is set to 912 bits after the reset, whether or not the digest was used
        // for the message above.
        digest.setOutputBits(114 * 8);
        digest.transformBlock(DOM_ED448PH_PREFIX, 0, DOM_ED448PH_PREFIX.length, DOM_ED448PH_PREFIX, 0);
        byte[] ctxLen = ByteTools.encodeLength(context.length);
        digest.transformBlock(ctxLen, 0, ctxLen.length, ctxLen, 0);
        digest.transformBlock(context, 0, context.length, context, 0);
        digest.transformBlock(signature, 0, 57, signature, 0);
        digest.transformBlock(pk, 0, 57, pk, 0);
        digest.transformFinalBlock(digestValue, 0, digestValue.length);
        byte[] h = CryptoUtils.getHash(digest);
        int[] h_int = new int[14];
        CurveOps.reduceScalar448(h_int, h, h.length);

        int[] s_int = new int[14];
        CurveOps.decodeScalar448(s_int, signature);

        CurveOps.scalarMultBaseBits448(sbPoint, r_int, 448);
        CurveOps.toExtended448(sumPoint, publicPoint);
        CurveOps.scalarMult448(sumPoint, h_int);
        CurveOps.toExtended448(rExtended, rPoint);
        CurveOps.precompute448(rPrecomputed, rExtended);
        CurveOps.addPoint448(sumPoint, rPrecomputed);
        // compare
        CurveOps.normalize448(sbPoint);
        CurveOps.normalize448(sumPoint);

        return CurveOps.pointsEqual448(sumPoint, sbPoint);
    }
}
