/* The vault: a JSON string the app stores opaquely. Accounts are public (listed without the
 * password); each wallet's "phrase\npassphrase" is sealed with XChaCha20-Poly1305 (additional
 * data: the wallet id) under a key from Argon2id(password, salt).
 *
 * {"v":1,"kdf":{"alg":"argon2id13","ops":2,"mem":67108864,"salt":"<b64 16B>"},
 *  "maxLamportsPerTx":10000000000,"active":"a1",
 *  "wallets":[{"id":"w1","nonce":"<b64 24B>","ct":"<b64>","next":1}],
 *  "accounts":[{"id":"a1","wallet":"w1","name":"Account 1","path":"m/44'/501'/0'/0'","address":"<b58>"}]}
 *
 * Numbers are integers only, so no locale can change how they are read or written. */
#include "core.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CORRUPT "corrupt vault json"

/* ---- a small JSON reader: objects, arrays, strings, unsigned integers, true/false/null ---- */
typedef struct J { char t; char *k, *s; unsigned long long n; struct J *c, *nx; } J;

static void jfree(J *j) {
    while (j) {
        J *nx = j->nx;
        jfree(j->c), free(j->k), free(j->s), free(j);
        j = nx;
    }
}
static const char *skip(const char *p) { return p + strspn(p, " \t\r\n"); }

static char *jstring(const char **pp) {
    const char *p = *pp + 1, *pair = "\"\"\\\\//b\bf\fn\nr\rt\t", *m;
    Buf b = {0};
    for (unsigned char c; (c = *p++) != '"';) {
        if (c < 0x20) goto bad;
        if (c != '\\') { buf_u8(&b, c); continue; }
        if ((c = *p++) != 'u') {
            if (!c || !(m = strchr(pair, c)) || (m - pair) % 2) goto bad;
            buf_u8(&b, m[1]);
            continue;
        }
        unsigned u = 0;
        for (int i = 0; i < 4; i++, p++) {
            int h = *p >= '0' && *p <= '9' ? *p - '0' : (*p | 32) >= 'a' && (*p | 32) <= 'f' ? (*p | 32) - 'a' + 10 : -1;
            if (h < 0) goto bad;
            u = u << 4 | h;
        }
        if (!u || (u >= 0xd800 && u <= 0xdfff)) goto bad; /* no NULs, no lone surrogates */
        if (u < 0x80) buf_u8(&b, u);
        else if (u < 0x800) buf_u8(&b, 0xc0 | u >> 6), buf_u8(&b, 0x80 | (u & 0x3f));
        else buf_u8(&b, 0xe0 | u >> 12), buf_u8(&b, 0x80 | (u >> 6 & 0x3f)), buf_u8(&b, 0x80 | (u & 0x3f));
    }
    buf_u8(&b, 0);
    *pp = p;
    return (char *)b.p;
bad:
    buf_free(&b);
    return NULL;
}

static J *jparse(const char **pp, int depth) {
    const char *p = skip(*pp);
    J *j = calloc(1, sizeof *j);
    if (depth > 8) goto bad;
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        J **tail = &j->c;
        j->t = *p++;
        if (*(p = skip(p)) == close) p++;
        else for (;;) {
            char *key = NULL;
            if (j->t == '{' && (*(p = skip(p)) != '"' || !(key = jstring(&p)) || *(p = skip(p)) != ':' || !++p)) { free(key); goto bad; }
            J *v = jparse(&p, depth + 1);
            if (!v) { free(key); goto bad; }
            v->k = key, *tail = v, tail = &v->nx;
            p = skip(p);
            if (*p == ',') { p++; continue; }
            if (*p++ == close) break;
            goto bad;
        }
    } else if (*p == '"') {
        j->t = 's';
        if (!(j->s = jstring(&p))) goto bad;
    } else if (*p >= '0' && *p <= '9') {
        char *end;
        j->t = 'n', j->n = strtoull(p, &end, 10), p = end;
    } else if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) j->t = *p, p += 4;
    else if (!strncmp(p, "false", 5)) j->t = 'f', p += 5;
    else goto bad;
    *pp = p;
    return j;
bad:
    jfree(j);
    return NULL;
}

static J *jget(J *o, const char *k) {
    for (J *c = o && o->t == '{' ? o->c : NULL; c; c = c->nx)
        if (!strcmp(c->k, k)) return c;
    return NULL;
}
static char *jstr(J *o, const char *k) { J *x = jget(o, k); return x && x->t == 's' ? xstrdup(x->s) : NULL; }
static int jnum(J *o, const char *k, uint64_t *v) { J *x = jget(o, k); if (x && x->t == 'n') *v = x->n; return !x || x->t != 'n'; }

/* ---- the vault in memory ---- */
typedef struct { char *id, *nonce, *ct; uint64_t next; } W;
typedef struct { char *id, *wallet, *name, *path, *addr; } A;
typedef struct { uint64_t ops, mem, max; char *salt, *active; int nw, na; W *w; A *a; } V;

static void vfree(V *v) {
    for (int i = 0; i < v->nw; i++) free(v->w[i].id), free(v->w[i].nonce), free(v->w[i].ct);
    for (int i = 0; i < v->na; i++) free(v->a[i].id), free(v->a[i].wallet), free(v->a[i].name), free(v->a[i].path), free(v->a[i].addr);
    free(v->w), free(v->a), free(v->salt), free(v->active);
    memset(v, 0, sizeof *v);
}
static W *vadd_wallet(V *v) {
    char id[24];
    v->w = realloc(v->w, (v->nw + 1) * sizeof(W));
    snprintf(id, sizeof id, "w%d", v->nw + 1);
    v->w[v->nw] = (W){xstrdup(id), NULL, NULL, 1};
    return &v->w[v->nw++];
}
static A *vadd_account(V *v, const char *wallet, const char *name, const char *path, const char *addr) {
    char id[24];
    v->a = realloc(v->a, (v->na + 1) * sizeof(A));
    snprintf(id, sizeof id, "a%d", v->na + 1);
    v->a[v->na] = (A){xstrdup(id), xstrdup(wallet), xstrdup(name), xstrdup(path), xstrdup(addr)};
    return &v->a[v->na++];
}
/* An account by id or by address ("" or NULL finds nothing). */
static A *vaccount(V *v, const char *id) {
    for (int i = 0; id && *id && i < v->na; i++)
        if (!strcmp(v->a[i].id, id) || !strcmp(v->a[i].addr, id)) return &v->a[i];
    return NULL;
}
static W *vwallet(V *v, const char *id) {
    for (int i = 0; i < v->nw; i++)
        if (!strcmp(v->w[i].id, id)) return &v->w[i];
    return NULL;
}

static Err vload(V *v, const char *json) {
    const char *p = json;
    J *r = jparse(&p, 0), *kdf = jget(r, "kdf"), *x;
    uint64_t ver = 0;
    char *alg = jstr(kdf, "alg");
    int ok = r && !*skip(p) && !jnum(r, "v", &ver) && ver == 1 && alg && !strcmp(alg, "argon2id13") &&
             !jnum(kdf, "ops", &v->ops) && !jnum(kdf, "mem", &v->mem) && !jnum(r, "maxLamportsPerTx", &v->max) &&
             (v->salt = jstr(kdf, "salt")) && (v->active = jstr(r, "active")) && jget(r, "wallets") && jget(r, "accounts");
    free(alg);
    for (x = ok ? jget(r, "wallets")->c : NULL; x; x = x->nx) {
        W *w = vadd_wallet(v);
        free(w->id);
        ok &= (w->id = jstr(x, "id")) && (w->nonce = jstr(x, "nonce")) && (w->ct = jstr(x, "ct")) && !jnum(x, "next", &w->next);
    }
    for (x = ok ? jget(r, "accounts")->c : NULL; x; x = x->nx) {
        v->a = realloc(v->a, (v->na + 1) * sizeof(A));
        A *a = &v->a[v->na++];
        *a = (A){0};
        ok &= (a->id = jstr(x, "id")) && (a->wallet = jstr(x, "wallet")) && (a->name = jstr(x, "name")) &&
              (a->path = jstr(x, "path")) && (a->addr = jstr(x, "address")) && vwallet(v, a->wallet);
    }
    jfree(r);
    if (ok) return NULL;
    vfree(v);
    return CORRUPT;
}

static void jesc(Buf *o, const char *sep, const char *key, const char *s) {
    buf_printf(o, "%s\"%s\":\"", sep, key);
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') buf_u8(o, '\\'), buf_u8(o, c);
        else if (c < 0x20) buf_printf(o, "\\u%04x", c);
        else buf_u8(o, c);
    }
    buf_u8(o, '"');
}
static void vsave(V *v, Buf *o) {
    buf_printf(o, "{\"v\":1,\"kdf\":{\"alg\":\"argon2id13\",\"ops\":%llu,\"mem\":%llu", (unsigned long long)v->ops, (unsigned long long)v->mem);
    jesc(o, ",", "salt", v->salt);
    buf_printf(o, "},\"maxLamportsPerTx\":%llu", (unsigned long long)v->max);
    jesc(o, ",", "active", v->active);
    buf_printf(o, ",\"wallets\":[");
    for (int i = 0; i < v->nw; i++) {
        jesc(o, i ? ",{" : "{", "id", v->w[i].id);
        jesc(o, ",", "nonce", v->w[i].nonce);
        jesc(o, ",", "ct", v->w[i].ct);
        buf_printf(o, ",\"next\":%llu}", (unsigned long long)v->w[i].next);
    }
    buf_printf(o, "],\"accounts\":[");
    for (int i = 0; i < v->na; i++) {
        jesc(o, i ? ",{" : "{", "id", v->a[i].id);
        jesc(o, ",", "wallet", v->a[i].wallet);
        jesc(o, ",", "name", v->a[i].name);
        jesc(o, ",", "path", v->a[i].path);
        jesc(o, ",", "address", v->a[i].addr);
        buf_u8(o, '}');
    }
    buf_printf(o, "]}");
}

/* ---- keys and sealing ---- */
static Err vkey(V *v, const char *pw, uint8_t key[32]) {
    uint8_t salt[crypto_pwhash_SALTBYTES];
    size_t n;
    if (sodium_base642bin(salt, sizeof salt, v->salt, strlen(v->salt), NULL, &n, NULL, sodium_base64_VARIANT_ORIGINAL) ||
        n != sizeof salt || v->ops < crypto_pwhash_OPSLIMIT_MIN || v->mem < crypto_pwhash_MEMLIMIT_MIN || v->mem > SIZE_MAX)
        return CORRUPT;
    if (crypto_pwhash(key, 32, pw, strlen(pw), salt, v->ops, v->mem, crypto_pwhash_ALG_ARGON2ID13))
        return "argon2 key derivation failed (out of memory)";
    return NULL;
}
static void vnewkey(V *v, const char *pw, uint8_t key[32], Err *e) {
    uint8_t salt[crypto_pwhash_SALTBYTES];
    randombytes_buf(salt, sizeof salt);
    free(v->salt);
    v->salt = b64enc(salt, sizeof salt);
    v->ops = crypto_pwhash_OPSLIMIT_INTERACTIVE, v->mem = crypto_pwhash_MEMLIMIT_INTERACTIVE;
    if (!*e) *e = vkey(v, pw, key);
}
/* The wallet's secret "phrase\npassphrase"; a failed tag means the key, so the password, is wrong. */
static Err vopen(W *w, const uint8_t key[32], char **plain) {
    uint8_t nonce[24], *ct = NULL;
    size_t nn, cn = 0;
    unsigned long long pl;
    *plain = NULL;
    if (sodium_base642bin(nonce, 24, w->nonce, strlen(w->nonce), NULL, &nn, NULL, sodium_base64_VARIANT_ORIGINAL) ||
        nn != 24 || b64dec(w->ct, &ct, &cn) || cn < 16) { free(ct); return CORRUPT; }
    *plain = malloc(cn - 15);
    int bad = crypto_aead_xchacha20poly1305_ietf_decrypt((uint8_t *)*plain, &pl, NULL, ct, cn, (uint8_t *)w->id,
                                                         strlen(w->id), nonce, key);
    free(ct);
    if (bad) { free(*plain); *plain = NULL; return "wrong password"; }
    (*plain)[pl] = 0;
    return NULL;
}
static void vseal(W *w, const uint8_t key[32], const char *plain) {
    uint8_t nonce[24], *ct = malloc(strlen(plain) + 16);
    unsigned long long cl;
    randombytes_buf(nonce, sizeof nonce);
    crypto_aead_xchacha20poly1305_ietf_encrypt(ct, &cl, (const uint8_t *)plain, strlen(plain), (uint8_t *)w->id,
                                               strlen(w->id), NULL, nonce, key);
    free(w->nonce), free(w->ct);
    w->nonce = b64enc(nonce, sizeof nonce), w->ct = b64enc(ct, cl);
    free(ct);
}
/* Splits an opened secret in place; returns the passphrase part. */
static char *passphrase_of(char *plain) {
    char *nl = strchr(plain, '\n');
    if (!nl) return plain + strlen(plain);
    *nl = 0;
    return nl + 1;
}
/* Opens the wallet of the active account (or of account, when given). */
static Err vactive(V *v, const char *account, const char *pw, A **a, char **plain, uint8_t key[32]) {
    *plain = NULL;
    if (!v->na) return "no wallets in this vault";
    if (!(*a = vaccount(v, account && *account ? account : v->active))) return "no such account in this vault";
    Err e = vkey(v, pw, key);
    if (!e) e = vopen(vwallet(v, (*a)->wallet), key, plain);
    return e;
}

/* ---- operations ---- */
Err vault_create(Buf *o, const char *phrase, const char *pw, const char *passphrase, const char *path) {
    V v = {.max = (uint64_t)(MAX_SOL * 1e9)};
    char addr[B58_MAX], *norm = NULL;
    uint8_t sk[64], key[32];
    Err e = derive(phrase, passphrase, path, sk, addr);
    if (!e) e = mnemonic_norm(phrase, &norm);
    vnewkey(&v, pw, key, &e);
    if (!e) {
        Buf secret = {0};
        W *w = vadd_wallet(&v);
        buf_printf(&secret, "%s\n%s", norm, passphrase);
        buf_u8(&secret, 0);
        vseal(w, key, (char *)secret.p);
        buf_free(&secret);
        v.active = xstrdup(vadd_account(&v, w->id, "Account 1", path, addr)->id);
        vsave(&v, o);
    }
    sodium_memzero(sk, sizeof sk), sodium_memzero(key, sizeof key);
    sfree(norm);
    vfree(&v);
    return e;
}

Err vault_import(Buf *o, const char *json, const char *phrase, const char *pw, const char *name) {
    V v = {0};
    A *a;
    char addr[B58_MAX], *plain = NULL, *norm = NULL;
    uint8_t sk[64], key[32];
    Err e = vload(&v, json);
    if (!e) e = vactive(&v, NULL, pw, &a, &plain, key); /* checks the password */
    if (!e) e = derive(phrase, "", DEFAULT_PATH, sk, addr);
    if (!e && vaccount(&v, addr)) e = "this wallet is already in the vault";
    if (!e) e = mnemonic_norm(phrase, &norm);
    if (!e) {
        W *w = vadd_wallet(&v);
        Buf secret = {0};
        buf_printf(&secret, "%s\n", norm);
        buf_u8(&secret, 0);
        vseal(w, key, (char *)secret.p);
        buf_free(&secret);
        vadd_account(&v, w->id, name, DEFAULT_PATH, addr);
        vsave(&v, o);
    }
    sodium_memzero(sk, sizeof sk), sodium_memzero(key, sizeof key);
    sfree(plain), sfree(norm);
    vfree(&v);
    return e;
}

/* The next unused index m/44'/501'/n'/0' of the active account's wallet; the active account stays. */
Err vault_add_next(Buf *o, const char *json, const char *pw, const char *name) {
    V v = {0};
    uint8_t key[32];
    A *a;
    char addr[B58_MAX], path[64], *plain = NULL;
    uint8_t sk[64];
    Err e = vload(&v, json);
    if (!e) e = vactive(&v, NULL, pw, &a, &plain, key);
    if (!e) {
        W *w = vwallet(&v, a->wallet);
        char *pass = passphrase_of(plain);
        uint64_t n = w->next;
        for (; !e && n < 0x80000000u; n++) {
            snprintf(path, sizeof path, "m/44'/501'/%llu'/0'", (unsigned long long)n);
            if (!(e = derive(plain, pass, path, sk, addr)) && !vaccount(&v, addr)) break;
        }
        if (!e && n >= 0x80000000u) e = "no more accounts can be derived from this wallet";
        if (!e) {
            w->next = n + 1;
            vadd_account(&v, w->id, name, path, addr);
            vsave(&v, o);
        }
    }
    sodium_memzero(sk, sizeof sk);
    sfree(plain);
    sodium_memzero(key, sizeof key);
    vfree(&v);
    return e;
}

Err vault_list(Buf *o, const char *json) {
    V v = {0};
    Err e = vload(&v, json);
    if (e) return e;
    buf_be32(o, v.na);
    for (int i = 0; i < v.na; i++) {
        buf_str(o, v.a[i].id), buf_str(o, v.a[i].name), buf_str(o, v.a[i].addr), buf_str(o, v.a[i].path);
        buf_u8(o, !strcmp(v.a[i].id, v.active));
    }
    vfree(&v);
    return NULL;
}

Err vault_set_active(Buf *o, const char *json, const char *id) {
    V v = {0};
    A *a;
    Err e = vload(&v, json);
    if (!e && !(a = vaccount(&v, id))) e = "no such account in this vault";
    if (!e) {
        free(v.active);
        v.active = xstrdup(a->id);
        vsave(&v, o);
    }
    vfree(&v);
    return e;
}

Err vault_rename(Buf *o, const char *json, const char *id, const char *name) {
    V v = {0};
    A *a;
    Err e = vload(&v, json);
    if (!e && !(a = vaccount(&v, id))) e = "no such account in this vault";
    if (!e && !name[strspn(name, " \t\r\n")]) e = "the name is empty";
    if (!e) {
        free(a->name);
        a->name = xstrdup(name);
        vsave(&v, o);
    }
    vfree(&v);
    return e;
}

Err vault_change_password(Buf *o, const char *json, const char *old_pw, const char *new_pw) {
    V v = {0};
    uint8_t key[32];
    Err e = vload(&v, json);
    char **plain = calloc(v.nw + 1, sizeof(char *));
    if (!e) e = vkey(&v, old_pw, key);
    for (int i = 0; !e && i < v.nw; i++) e = vopen(&v.w[i], key, &plain[i]);
    vnewkey(&v, new_pw, key, &e);
    for (int i = 0; !e && i < v.nw; i++) vseal(&v.w[i], key, plain[i]);
    if (!e) vsave(&v, o);
    for (int i = 0; i < v.nw; i++) sfree(plain[i]);
    free(plain);
    sodium_memzero(key, sizeof key);
    vfree(&v);
    return e;
}

Err vault_export(Buf *o, const char *json, const char *pw) {
    V v = {0};
    uint8_t key[32];
    A *a;
    char *plain = NULL;
    Err e = vload(&v, json);
    if (!e) e = vactive(&v, NULL, pw, &a, &plain, key);
    if (!e) passphrase_of(plain), buf_put(o, plain, strlen(plain));
    sfree(plain);
    sodium_memzero(key, sizeof key);
    vfree(&v);
    return e;
}

Err vault_info(Buf *o, const char *json) {
    V v = {0};
    A *a = NULL;
    Err e = vload(&v, json);
    if (!e && !(a = vaccount(&v, v.active))) e = "no wallets in this vault";
    if (!e) {
        double max = v.max / 1e9;
        uint64_t bits;
        memcpy(&bits, &max, 8);
        buf_str(o, a->addr), buf_be64(o, bits), buf_str(o, a->path);
    }
    vfree(&v);
    return e;
}

Err vault_unlock(const char *json, const char *pw, const char *account, uint8_t sk[64], char *addr, double *max) {
    V v = {0};
    uint8_t key[32];
    A *a;
    char *plain = NULL;
    Err e = vload(&v, json);
    if (!e) e = vactive(&v, account, pw, &a, &plain, key);
    if (!e) e = derive(plain, passphrase_of(plain), a->path, sk, addr);
    if (!e && strcmp(addr, a->addr)) e = "corrupt vault: the account does not match its wallet";
    if (!e) *max = v.max / 1e9;
    sfree(plain);
    sodium_memzero(key, sizeof key);
    vfree(&v);
    return e;
}
