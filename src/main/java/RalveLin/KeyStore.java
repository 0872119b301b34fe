/*
 * Holds one asymmetric key at a time: mode selects which of four data sets, RSA, DSA, ECDSA or
 * EdDSA, is in force, alongside a table of named properties. Only reset assigns mode in this
 * class, setting it to 0; the data fields are public and are filled from outside. The export
 * methods check mode, copy the relevant fields into a new data object and, for RSA and DSA, fill
 * in derived values. Copies share their byte arrays with the store, so changing an exported
 * array's contents changes the stored key too. Error 288 marks a wrong key type or missing private
 * data; error 280 marks incomplete or invalid key values.
 */
package RalveLin;

class KeyStore
{    
    /**
     * Stores the key type held by the keystore (1 RSA, 2 DSA, 3 ECDSA, 4 EdDSA, 0 none).
     */
    public int mode;
    
    /**
     * Stores RSA key set data.
     */
    public RsaKeyData rsaData = new RsaKeyData();
        
    /**
     * Stores DSA key set data.
     */
    public DsaKeyData dsaData = new DsaKeyData();
    
    /**
     * Stores ECDSA key set data.
     */
    public EcKeyData ecData = new EcKeyData();
    
    /**
     * Stores EdDSA key set data.
     */
    public EcKeyData edData = new EcKeyData();
    
    /**
     * Stores custom properties.
     */
    public java.util.Hashtable properties;
    
    /**
     * Initializes a new instance of the KeyStore class.
     */
    public KeyStore()
    {
        // The table is created before reset because reset clears it; reset also replaces the four
        // data objects made by the field initializers.
        properties = new java.util.Hashtable();
        reset();
    }
    
    /**
     * Returns a value indicating whether the KeyStore holds private key data
     * for its key type or not.
     */
    public boolean hasData()
    {
        // Private data counts as present when: RSA has a modulus plus either privateExponent or
        // both primes and both exponents, with the coefficient not required; DSA has prime,
        // subprime, generator and privateValue; ECDSA has privateValue; EdDSA has privateKey.
        // Every array must be non-null and non-empty, and mode 0 or any unknown mode gives false.
        switch (mode)
        {
            case 1:
                return (rsaData.modulus != null && rsaData.modulus.length > 0) &&
                    ((rsaData.privateExponent != null && rsaData.privateExponent.length > 0) || 
                    (rsaData.prime1 != null && rsaData.prime1.length > 0 && 
                    rsaData.prime2 != null && rsaData.prime2.length > 0 && 
                    rsaData.exponent1 != null && rsaData.exponent1.length > 0 && 
                    rsaData.exponent2 != null && rsaData.exponent2.length > 0));
            case 2:
                return (dsaData.prime != null && dsaData.prime.length > 0 &&
                    dsaData.subprime != null && dsaData.subprime.length > 0 &&
                    dsaData.generator != null && dsaData.generator.length > 0 &&
                    dsaData.privateValue != null && dsaData.privateValue.length > 0);
            case 3:
                return (ecData.privateValue != null && ecData.privateValue.length > 0);
            case 4:
                return (edData.privateKey != null && edData.privateKey.length > 0);
        }
        
        return false;
    }
    
    /**
     * Returns a value indicating whether the KeyStore contains RSA key set data or not.
     */
    public boolean isRsa()
    {
        return (mode == 1);
    }
    
    /**
     * Returns a value indicating whether the KeyStore contains DSA key set data or not.
     */
    public boolean isDsa()
    {
        return (mode == 2);
    }
    
    /**
     * Returns a value indicating whether the KeyStore contains ECDSA key set data or not.
     */
    public boolean isEcdsa()
    {
        return (mode == 3);
    }
    
    /**
     * Returns a value indicating whether the KeyStore contains EdDSA key set data or not.
     */
    public boolean isEdDsa()
    {
        return (mode == 4);
    }
    
    /**
     * Returns the RSA public key.
     */
    public RsaKeyData exportRsaPublicKey()
    {
        // Only the public exponent and modulus are copied, with no check that either is present.
        if (mode == 1)
        {
            RsaKeyData rsaKey = new RsaKeyData();
            rsaKey.publicExponent = rsaData.publicExponent;
            rsaKey.modulus = rsaData.modulus;

            return rsaKey;
        }

        // Each export on a store holding another key type throws instead of returning empty data.
        throw new CryptoException(288, "Cannot export RSA parameters from a non-RSA key store.");
    }
    
    /**
     * Returns the RSA public and private key.
     */
    public RsaKeyData exportRsaPrivateKey()
    {
        if (mode == 1)
        {
            if (hasData())
            {
                RsaKeyData rsaKey = new RsaKeyData();
                rsaKey.publicExponent = rsaData.publicExponent;
                rsaKey.modulus = rsaData.modulus;
                rsaKey.prime1 = rsaData.prime1;
                rsaKey.prime2 = rsaData.prime2;
                rsaKey.exponent1 = rsaData.exponent1;
                rsaKey.exponent2 = rsaData.exponent2;
                rsaKey.coefficient = rsaData.coefficient;
                rsaKey.privateExponent = rsaData.privateExponent;

                // completeRsaKey fills missing CRT values on the new copy only, so derived values
                // are not written back into rsaData.
                return completeRsaKey(rsaKey);
            }

            throw new CryptoException(288, "Cannot export RSA private parameters.");
        }

        throw new CryptoException(288, "Cannot export RSA parameters from a non-RSA key store.");
    }
    
    /**
     * Returns the DSA public key.
     */
    public DsaKeyData exportDsaPublicKey()
    {
        if (mode == 2)
        {
            DsaKeyData dsaKey = new DsaKeyData();
            dsaKey.prime = dsaData.prime;
            dsaKey.subprime = dsaData.subprime;
            dsaKey.generator = dsaData.generator;

            // A missing public value is derived from the private value and saved into dsaData, so
            // later exports reuse it.
            if (dsaData.publicValue != null)
            {
                dsaKey.publicValue = dsaData.publicValue;
            }
            else if (dsaData.privateValue != null)
            {
                dsaData = completeDsaKey(dsaData);
                dsaKey.publicValue = dsaData.publicValue;
            }
            else
            {
                throw new CryptoException(280, "DSA key data contained no public or private values.");
            }

            return dsaKey;
        }

        throw new CryptoException(288, "Cannot export DSA parameters from a non-DSA key store.");
    }
    
    /**
     * Returns the DSA public and private key.
     */
    public DsaKeyData exportDsaPrivateKey()
    {
        if (mode == 2)
        {
            if (hasData())
            {
                DsaKeyData dsaKey = new DsaKeyData();
                // Completing dsaData itself makes the derived public value stay in the store.
                dsaData = completeDsaKey(dsaData);

                dsaKey.prime = dsaData.prime;
                dsaKey.subprime = dsaData.subprime;
                dsaKey.generator = dsaData.generator;
                dsaKey.publicValue = dsaData.publicValue;
                dsaKey.privateValue = dsaData.privateValue;

                return dsaKey;
            }

            throw new CryptoException(288, "Cannot export DSA private parameters.");
        }

        throw new CryptoException(288, "Cannot export DSA parameters from a non-DSA key store.");
    }
    
    /**
     * Returns the ECDSA public key.
     */
    public EcKeyData exportEcPublicKey()
    {
        if (mode == 3)
        {
            // No presence check is made here; null curve or point fields are copied as they are.
            EcKeyData ecKey = new EcKeyData();
            ecKey.keySize = ecData.keySize;
            ecKey.curve = ecData.curve;
            ecKey.publicX = ecData.publicX;
            ecKey.publicY = ecData.publicY;

            return ecKey;
        }

        throw new CryptoException(288, "Cannot export ECDSA parameters from a non-ECDSA key store.");
    }
    
    /**
     * Returns the ECDSA public and private key.
     */
    public EcKeyData exportEcPrivateKey()
    {
        if (mode == 3)
        {
            if (hasData())
            {
                EcKeyData ecKey = new EcKeyData();
                ecKey.keySize = ecData.keySize;
                ecKey.curve = ecData.curve;
                ecKey.publicX = ecData.publicX;
                ecKey.publicY = ecData.publicY;
                ecKey.privateValue = ecData.privateValue;

                return ecKey;
            }

            throw new CryptoException(288, "Cannot export ECDSA private parameters.");
        }

        throw new CryptoException(288, "Cannot export ECDSA parameters from a non-ECDSA key store.");
    }
        
    /**
     * Returns the EdDSA public key.
     */
    public EcKeyData exportEdPublicKey()
    {
        if (mode == 4)
        {
            // EdDSA export relies on edData's own hasPublicKey and hasPrivateKey checks rather
            // than on hasData.
            if (edData.hasPublicKey())
            {
                EcKeyData edKey = new EcKeyData();
                edKey.keySize = edData.keySize;
                edKey.curve = edData.curve;
                edKey.publicKey = edData.publicKey;

                return edKey;
            }

            throw new CryptoException(288, "Cannot export EdDSA public parameters.");
        }

        throw new CryptoException(288, "Cannot export EdDSA parameters from a non-EdDSA key store.");
    }
    
    /**
     * Returns the EdDSA public and private key.
     */
    public EcKeyData exportEdPrivateKey()
    {
        if (mode == 4)
        {
            if (edData.hasPrivateKey())
            {
                EcKeyData edKey = new EcKeyData();
                edKey.keySize = edData.keySize;
                edKey.curve = edData.curve;
                edKey.publicKey = edData.publicKey;
                edKey.privateKey = edData.privateKey;

                return edKey;
            }

            throw new CryptoException(288, "Cannot export EdDSA private parameters.");
        }

        throw new CryptoException(288, "Cannot export EdDSA parameters from a non-EdDSA key store.");
    }
    
    /**
     * Resets data and properties of the KeyStore for a new key.
     */
    public void reset()
    {
        // The data objects are replaced rather than cleared, so objects and arrays handed out
        // earlier keep their contents.
        mode = 0;
        rsaData = new RsaKeyData();
        dsaData = new DsaKeyData();
        ecData = new EcKeyData();
        edData = new EcKeyData();
        properties.clear();
    }
    
    private RsaKeyData completeRsaKey(RsaKeyData rsaKey)
    {
        // A modulus and at least one exponent are required; on the private export path hasData has
        // already ensured the modulus.
        if (rsaKey.modulus == null)
        {
            throw new CryptoException(280, "RSA key data contained no modulus.");
        }

        if (rsaKey.publicExponent == null && rsaKey.privateExponent == null)
        {
            throw new CryptoException(280, "RSA key data contained no public or private values.");
        }

        try
        {
            // CRT values are derived only when d, e, p and q are all present, and each is filled
            // only if null: exponent1 = d mod (p-1), exponent2 = d mod (q-1), coefficient = q^-1
            // mod p. With p = 61, q = 53 and d = 2753 these give 53, 49 and 38. Arrays are read as
            // unsigned magnitudes and written back with toByteArray, which can add a leading zero
            // byte.
            if (rsaKey.privateExponent != null &&
                rsaKey.publicExponent != null && 
                rsaKey.prime1 != null && 
                rsaKey.prime2 != null)
            {
                java.math.BigInteger d = new java.math.BigInteger(1, rsaKey.privateExponent);
                java.math.BigInteger p = new java.math.BigInteger(1, rsaKey.prime1);
                java.math.BigInteger q = new java.math.BigInteger(1, rsaKey.prime2);

                if (rsaKey.exponent1 == null)
                {
                    rsaKey.exponent1 = d.mod(p.subtract(java.math.BigInteger.ONE)).toByteArray();
                }
                if (rsaKey.exponent2 == null)
                {
                    rsaKey.exponent2 = d.mod(q.subtract(java.math.BigInteger.ONE)).toByteArray();
                }
                if (rsaKey.coefficient == null)
                {
                    rsaKey.coefficient = q.modInverse(p).toByteArray();
                }
            }
        }
        catch (Exception e)
        {
            // Any arithmetic failure, such as q having no inverse mod p, or p being 1 so that p-1
            // is zero, becomes error 280.
            throw new CryptoException(280, "Could not validate RSA key data.");
        }

        return rsaKey;
    }
    
    private DsaKeyData completeDsaKey(DsaKeyData dsaKey)
    {
        if (dsaData.prime == null || dsaData.subprime == null || dsaKey.generator == null)
        {
            throw new CryptoException(280, "DSA key data is missing one or more parameters.");
        }
        if (dsaKey.publicValue == null && dsaKey.privateValue == null)
        {
            throw new CryptoException(280, "DSA key data contained no public or private values.");
        }

        // The public value is y = g^x mod p; with g = 2, x = 5 and p = 23 this is 32 mod 23 = 9.
        // The object passed in is changed and returned.
        if (dsaKey.publicValue == null)
        {
            java.math.BigInteger g = new java.math.BigInteger(1, dsaKey.generator);
            java.math.BigInteger p = new java.math.BigInteger(1, dsaKey.prime);

            dsaKey.publicValue = (g.modPow(new java.math.BigInteger(1, dsaKey.privateValue), p)).toByteArray();
        }

        return dsaKey;        
    }
    
    /**
     * Returns the key name, or an empty string if none is set.
     */
    public String getKeyName()
    {
        // Absence is tested on the table directly and gives an empty string; otherwise the value
        // is read through PropertyStore and cast to String.
        if (!properties.containsKey("__KEY_NAME__"))
        {
            return "";
        }
        return (String)PropertyStore.get(properties, "__KEY_NAME__");
    }
    
    /**
     * Sets the key name.
     */
    public void setKeyName(String value)
    {
        // The name goes under the same __KEY_NAME__ entry that getKeyName checks.
        PropertyStore.set(properties, "__KEY_NAME__", value);
    }
}
