/* Codecs (base58, base64), BIP-39 English mnemonics, SLIP-0010 ed25519 derivation, associated
 * token addresses, SOL amounts and the cluster and token constants. */
#include "core.h"
#include <inttypes.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <uninorm.h>

/* The standard BIP-39 English list (english.txt beside this file), embedded as it is. */
__asm__(".section .rodata\n.globl vibe_english_txt\n.hidden vibe_english_txt\nvibe_english_txt:\n"
        ".incbin \"english.txt\"\n.byte 0\n.previous\n");
extern const char vibe_english_txt[];
const char *bip39[2048];
static char wordlist[2048 * 9];

__attribute__((constructor)) static void load_words(void) {
    strncpy(wordlist, vibe_english_txt, sizeof wordlist - 1);
    char *p = wordlist;
    for (int i = 0; i < 2048; i++) {
        bip39[i] = p;
        p += strcspn(p, "\n");
        if (*p) *p++ = 0;
    }
}

static const char B58[] = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

void b58enc(const uint8_t *in, size_t n, char *out) {
    uint8_t d[B58_MAX];
    size_t dn = 0, z = 0, k = 0;
    while (z < n && !in[z]) z++;
    for (size_t i = z; i < n; i++) {
        unsigned carry = in[i];
        for (size_t j = 0; j < dn; j++) carry += (unsigned)d[j] << 8, d[j] = carry % 58, carry /= 58;
        while (carry) d[dn++] = carry % 58, carry /= 58;
    }
    while (k < z) out[k++] = '1';
    while (dn) out[k++] = B58[d[--dn]];
    out[k] = 0;
}

int b58dec(const char *s, uint8_t *out, size_t n) {
    uint8_t b[128];
    size_t bn = 0, z = 0, len = strlen(s);
    if (!len || len > 128) return -1;
    while (s[z] == '1') z++;
    for (size_t i = z; i < len; i++) {
        const char *p = strchr(B58, s[i]);
        if (!p) return -1;
        unsigned carry = p - B58;
        for (size_t j = 0; j < bn; j++) carry += b[j] * 58u, b[j] = carry & 0xff, carry >>= 8;
        while (carry && bn < sizeof b) b[bn++] = carry & 0xff, carry >>= 8;
    }
    if (z + bn != n) return -1;
    memset(out, 0, z);
    for (size_t i = 0; i < bn; i++) out[n - 1 - i] = b[i];
    return 0;
}

int b64dec(const char *s, uint8_t **out, size_t *n) {
    size_t len = strlen(s), max = len / 4 * 3 + 3;
    const char *end;
    *out = malloc(max);
    if (sodium_base642bin(*out, max, s, len, NULL, n, &end, sodium_base64_VARIANT_ORIGINAL) == 0 && end == s + len) return 0;
    free(*out);
    *out = NULL;
    return -1;
}

char *b64enc(const uint8_t *in, size_t n) {
    size_t m = sodium_base64_ENCODED_LEN(n, sodium_base64_VARIANT_ORIGINAL);
    return sodium_bin2base64(malloc(m), m, in, n, sodium_base64_VARIANT_ORIGINAL);
}

/* ---- BIP-39 ---- */
static int word_index(const char *w) {
    int lo = 0, hi = 2047;
    while (lo <= hi) {
        int mid = (lo + hi) / 2, c = strcmp(w, bip39[mid]);
        if (!c) return mid;
        if (c < 0) hi = mid - 1;
        else lo = mid + 1;
    }
    return -1;
}

/* The words for entropy of len bytes (16..32), checksum included. */
static void entropy_words(const uint8_t *ent, size_t len, Buf *o) {
    uint8_t b[33], h[32];
    memcpy(b, ent, len);
    crypto_hash_sha256(h, ent, len);
    b[len] = h[0]; /* the checksum is len/4 bits, at most 8 */
    for (size_t i = 0; i < len * 3 / 4; i++) {
        int v = 0;
        for (size_t bit = i * 11; bit < i * 11 + 11; bit++) v = v << 1 | (b[bit / 8] >> (7 - bit % 8) & 1);
        if (i) buf_u8(o, ' ');
        buf_put(o, bip39[v], strlen(bip39[v]));
    }
    sodium_memzero(b, sizeof b);
}

Err mnemonic_norm(const char *in, char **out) {
    const char *ws = " \t\n\r\v\f";
    uint8_t ent[33] = {0};
    size_t n = 0, bit = 0;
    Buf words = {0}, again = {0};
    Err e = NULL;
    *out = NULL;
    for (const char *p = in + strspn(in, ws); *p && !e; p += strspn(p, ws)) {
        size_t l = strcspn(p, ws);
        char w[9] = "";
        for (size_t k = 0; k < l && l < sizeof w; k++) w[k] = p[k] >= 'A' && p[k] <= 'Z' ? p[k] + 32 : p[k];
        int v = l < sizeof w ? (w[l] = 0, word_index(w)) : -1;
        if (n == 24) e = "invalid recovery phrase: it has more than 24 words";
        else if (v < 0) e = errf("invalid recovery phrase: word %zu is not in the word list", n + 1);
        for (int k = 10; k >= 0 && !e; k--, bit++) ent[bit / 8] |= (v >> k & 1) << (7 - bit % 8);
        if (n++) buf_u8(&words, ' ');
        buf_put(&words, w, strlen(w));
        p += l;
        sodium_memzero(w, sizeof w);
    }
    if (!e && (n < 12 || n % 3)) e = "invalid recovery phrase: it must have 12, 15, 18, 21 or 24 words";
    if (!e) entropy_words(ent, n * 4 / 3, &again); /* the same words come back iff the checksum matches */
    if (!e && (again.n != words.n || memcmp(again.p, words.p, words.n))) e = "invalid recovery phrase: the checksum does not match";
    sodium_memzero(ent, sizeof ent);
    buf_free(&again);
    if (e) { buf_free(&words); return e; }
    buf_u8(&words, 0);
    *out = (char *)words.p;
    return NULL;
}

Err mnemonic_generate(unsigned words, Buf *out) {
    uint8_t ent[32];
    if (words < 12 || words > 24 || words % 3) return errf("cannot generate a %u-word phrase: use 12, 15, 18, 21 or 24", words);
    randombytes_buf(ent, words * 4 / 3);
    entropy_words(ent, words * 4 / 3, out);
    sodium_memzero(ent, sizeof ent);
    return NULL;
}

/* PBKDF2-HMAC-SHA512, 2048 rounds, one 64-byte block, over the NFKD forms (BIP-39). */
static Err bip39_seed(const char *phrase, const char *passphrase, uint8_t seed[64]) {
    size_t pl, sl;
    uint8_t *p = u8_normalize(UNINORM_NFKD, (const uint8_t *)phrase, strlen(phrase), NULL, &pl);
    uint8_t *s = u8_normalize(UNINORM_NFKD, (const uint8_t *)passphrase, strlen(passphrase), NULL, &sl);
    if (!p || !s) { free(p), free(s); return "the passphrase is not valid text"; }
    crypto_auth_hmacsha512_state key, st;
    uint8_t u[64];
    crypto_auth_hmacsha512_init(&key, p, pl);
    st = key;
    crypto_auth_hmacsha512_update(&st, (const uint8_t *)"mnemonic", 8);
    crypto_auth_hmacsha512_update(&st, s, sl);
    crypto_auth_hmacsha512_update(&st, (const uint8_t *)"\0\0\0\1", 4);
    crypto_auth_hmacsha512_final(&st, u);
    memcpy(seed, u, 64);
    for (int i = 1; i < 2048; i++) {
        st = key;
        crypto_auth_hmacsha512_update(&st, u, 64);
        crypto_auth_hmacsha512_final(&st, u);
        for (int k = 0; k < 64; k++) seed[k] ^= u[k];
    }
    sodium_memzero(p, pl), sodium_memzero(s, sl), sodium_memzero(u, 64);
    sodium_memzero(&key, sizeof key), sodium_memzero(&st, sizeof st);
    free(p), free(s);
    return NULL;
}

/* SLIP-0010 ed25519: hardened levels only, written m/44'/501'/0'/0' (' or h). */
Err derive(const char *phrase, const char *passphrase, const char *path, uint8_t sk[64], char *addr) {
    char *norm;
    uint8_t seed[64], I[64], pk[32];
    Err e = mnemonic_norm(phrase, &norm);
    if (e) return e;
    const char *p = path;
    if (*p++ != 'm') e = "invalid derivation path";
    for (; !e && *p; ) {
        char *end;
        unsigned long i = *p == '/' && p[1] >= '0' && p[1] <= '9' ? strtoul(p + 1, &end, 10) : 1UL << 31;
        if (i >= 1UL << 31) e = "invalid derivation path";
        else if (*end != '\'' && *end != 'h') e = "derivation path levels must all be hardened (')";
        else p = end + 1;
    }
    if (!e) e = bip39_seed(norm, passphrase, seed);
    sfree(norm);
    if (e) return e;
    crypto_auth_hmacsha512_state st;
    crypto_auth_hmacsha512_init(&st, (const uint8_t *)"ed25519 seed", 12);
    crypto_auth_hmacsha512_update(&st, seed, 64);
    crypto_auth_hmacsha512_final(&st, I);
    for (p = path + 1; *p; ) {
        char *end;
        uint32_t i = strtoul(p + 1, &end, 10) | 0x80000000u;
        uint8_t data[37] = {0};
        memcpy(data + 1, I, 32);
        data[33] = i >> 24, data[34] = i >> 16, data[35] = i >> 8, data[36] = i;
        crypto_auth_hmacsha512_init(&st, I + 32, 32);
        crypto_auth_hmacsha512_update(&st, data, sizeof data);
        crypto_auth_hmacsha512_final(&st, I);
        sodium_memzero(data, sizeof data);
        p = end + 1;
    }
    crypto_sign_seed_keypair(pk, sk, I);
    b58enc(pk, 32, addr);
    sodium_memzero(seed, sizeof seed), sodium_memzero(I, sizeof I), sodium_memzero(&st, sizeof st);
    return NULL;
}

/* "On the curve" is only that the point decompresses; libsodium's add does exactly that check
 * on its inputs (is_valid_point would also demand the prime-order subgroup). */
static int on_curve(const uint8_t p[32]) {
    static const uint8_t base[32] = {0x58, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66,
                                     0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66,
                                     0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66};
    uint8_t r[32];
    return crypto_core_ed25519_add(r, p, base) == 0;
}

Err ata_address(const char *owner, const char *mint, const char *program, uint8_t out[32]) {
    uint8_t o[32], m[32], p[32], ata[32];
    if (strcmp(program, TOKEN_PROGRAM) && strcmp(program, TOKEN_2022)) return errf("unsupported token program %s", program);
    if (b58dec(owner, o, 32)) return "invalid owner address";
    if (b58dec(mint, m, 32)) return "invalid mint address";
    b58dec(program, p, 32), b58dec(ATA_PROGRAM, ata, 32);
    for (int bump = 255; bump >= 0; bump--) {
        uint8_t b = bump;
        crypto_hash_sha256_state st;
        crypto_hash_sha256_init(&st);
        crypto_hash_sha256_update(&st, o, 32);
        crypto_hash_sha256_update(&st, p, 32);
        crypto_hash_sha256_update(&st, m, 32);
        crypto_hash_sha256_update(&st, &b, 1);
        crypto_hash_sha256_update(&st, ata, 32);
        crypto_hash_sha256_update(&st, (const uint8_t *)"ProgramDerivedAddress", 21);
        crypto_hash_sha256_final(&st, out);
        if (!on_curve(out)) return NULL;
    }
    return "no associated token address exists for this owner and mint";
}

/* ---- amounts: lamports <-> plain decimal SOL, at most 9 decimals, no grouping ---- */
void fmt_sol(uint64_t v, char out[32]) {
    int n = sprintf(out, "%" PRIu64 ".%09" PRIu64, v / 1000000000, v % 1000000000);
    while (out[n - 1] == '0') out[--n] = 0;
    if (out[n - 1] == '.') out[--n] = 0;
}

Err parse_sol(const char *s, uint64_t *out) {
    unsigned __int128 whole = 0;
    uint64_t frac = 0;
    int decimals = -1, digits = 0;
    if (!*s) return "Enter an amount.";
    for (; *s; s++) {
        if (*s == '.' && decimals < 0) { decimals = 0; continue; }
        if (*s < '0' || *s > '9') return "Invalid amount: use digits and at most one decimal point.";
        digits++;
        if (decimals >= 0 && ++decimals > 9) return "Too many decimals: SOL has at most 9.";
        if (decimals >= 0) frac = frac * 10 + (*s - '0');
        else if ((whole = whole * 10 + (*s - '0')) > UINT64_MAX) return "Amount is too large.";
    }
    if (!digits) return "Invalid amount: use digits and at most one decimal point.";
    for (decimals = decimals < 0 ? 0 : decimals; decimals < 9; decimals++) frac *= 10;
    whole = whole * 1000000000 + frac;
    if (whole > UINT64_MAX) return "Amount is too large.";
    *out = (uint64_t)whole;
    return NULL;
}

const char *classify_genesis(const char *g) {
    if (!strcmp(g, MAINNET_GENESIS)) return "mainnet";
    if (!strcmp(g, DEVNET_GENESIS)) return "devnet";
    if (!strcmp(g, "4uhcVJyU9pJkvQyS88uRDiswHXSCkY3zQawwpjk2NsNY")) return "testnet";
    return "unknown";
}

const char *known_token(const char *mint, int symbol) {
    static const char *tokens[][3] = {
        {"So11111111111111111111111111111111111111112", "Wrapped SOL", "SOL"},
        {"EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", "USD Coin", "USDC"},
        {"Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB", "Tether USD", "USDT"},
        {"4zMMC9srt5Ri5X14GAgXhaHii3GnPAEERYPJgZJDncDU", "USD Coin (devnet)", "USDC"},
    };
    for (size_t i = 0; i < sizeof tokens / sizeof *tokens; i++)
        if (!strcmp(mint, tokens[i][0])) return tokens[i][1 + symbol];
    return "";
}
