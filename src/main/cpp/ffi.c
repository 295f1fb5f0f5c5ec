/* The UniFFI ABI (contract 26) of libvibe_android_core: buffers, call status, the exported
 * functions, the checksum constants and the unused async stubs. Argument buffers belong to the
 * callee (each is wiped and freed here); returned buffers belong to Kotlin, which frees them
 * through rustbuffer_free. */
#include "core.h"
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*ContinuationCallback)(uint64_t data, int8_t poll_result);

static void *xrealloc(void *p, size_t n) {
    p = realloc(p, n ? n : 1);
    if (!p) abort();
    return p;
}

void buf_put(Buf *b, const void *d, size_t n) {
    if (!b->p || b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 16;
        uint8_t *p = xrealloc(NULL, cap); /* move, so nothing secret is left behind by realloc */
        if (b->p) { memcpy(p, b->p, b->n); sodium_memzero(b->p, b->cap); free(b->p); }
        b->p = p, b->cap = cap;
    }
    if (n) memcpy(b->p + b->n, d, n);
    b->n += n;
}
void buf_u8(Buf *b, uint8_t v) { buf_put(b, &v, 1); }
void buf_be32(Buf *b, uint32_t v) { uint8_t x[4] = {v >> 24, v >> 16, v >> 8, v}; buf_put(b, x, 4); }
void buf_be64(Buf *b, uint64_t v) { buf_be32(b, v >> 32); buf_be32(b, (uint32_t)v); }
void buf_str(Buf *b, const char *s) { size_t n = strlen(s); buf_be32(b, n); buf_put(b, s, n); }
void buf_printf(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n < (int)sizeof tmp) { buf_put(b, tmp, n); return; }
    char *big = xrealloc(NULL, n + 1);
    va_start(ap, fmt);
    vsnprintf(big, n + 1, fmt, ap);
    va_end(ap);
    buf_put(b, big, n);
    free(big);
}
void buf_free(Buf *b) { if (b->p) { sodium_memzero(b->p, b->cap); free(b->p); } *b = (Buf){0}; }
void seq_str(Seq *s, const char *str) { buf_str(&s->b, str); s->n++; }
void seq_out(Buf *o, Seq *s) { buf_be32(o, s->n); buf_put(o, s->b.p, s->b.n); buf_free(&s->b); s->n = 0; }

Err errf(const char *fmt, ...) {
    static _Thread_local char reason[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(reason, sizeof reason, fmt, ap);
    va_end(ap);
    return reason;
}
char *xstrdup(const char *s) { size_t n = strlen(s) + 1; return memcpy(xrealloc(NULL, n), s, n); }
void sfree(char *s) { if (s) { sodium_memzero(s, strlen(s)); free(s); } }

/* Takes an argument buffer: returns its text as a C string and wipes and frees the buffer. */
static char *take(RustBuffer rb) {
    char *s = xrealloc(NULL, rb.len + 1);
    if (rb.len) memcpy(s, rb.data, rb.len);
    s[rb.len] = 0;
    if (rb.data) { sodium_memzero(rb.data, rb.len); free(rb.data); }
    return s;
}
static RustBuffer give(Buf *b) {
    if (!b->p) buf_put(b, "", 0);
    return (RustBuffer){b->cap, b->n, b->p};
}
static void refuse(RustCallStatus *st, Err e) {
    Buf b = {0};
    buf_be32(&b, 1); /* CoreError::Refused */
    buf_str(&b, e);
    st->code = 1;
    st->error_buf = give(&b);
}
/* Ends a call returning a buffer: the result on success, else Refused(e) and an empty buffer. */
static RustBuffer done(RustCallStatus *st, Err e, Buf *o) {
    if (e) { buf_free(o); refuse(st, e); return (RustBuffer){0, 0, NULL}; }
    st->code = 0;
    return give(o);
}
static RustBuffer text(RustCallStatus *st, const char *s) { Buf o = {0}; buf_put(&o, s, strlen(s)); return done(st, NULL, &o); }

/* Seq<AltAccount>: i32 count, then pubkey, owner, dataB64 per item (i32 length + UTF-8 each). */
static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static int alts_take(RustBuffer rb, Alt **out) {
    size_t i = 4, len = rb.len;
    uint32_t n = len >= 4 ? be32(rb.data) : 0;
    if (n > len / 12) n = 0; /* every item takes at least 12 bytes */
    Alt *a = *out = xrealloc(NULL, n * sizeof(Alt));
    for (uint32_t k = 0; k < n; k++) {
        char **f[3] = {&a[k].pubkey, &a[k].owner, &a[k].data_b64};
        for (int j = 0; j < 3; j++) {
            size_t l = i + 4 <= len ? be32(rb.data + i) : 0;
            i += 4;
            if (i > len || l > len - i) l = 0, i = len;
            *f[j] = memcpy(xrealloc(NULL, l + 1), rb.data + i, l);
            (*f[j])[l] = 0;
            i += l;
        }
    }
    free(rb.data);
    return n;
}
static void alts_free(Alt *a, int n) {
    for (int i = 0; i < n; i++) free(a[i].pubkey), free(a[i].owner), free(a[i].data_b64);
    free(a);
}

__attribute__((constructor)) static void init(void) {
    if (sodium_init() < 0) abort();
}

/* ---- buffers and contract ---- */
API uint32_t ffi_vibe_android_core_uniffi_contract_version(void) { return 26; }
API RustBuffer ffi_vibe_android_core_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    Buf b = {0};
    buf_put(&b, "", 0);
    if (size > b.cap) b.p = xrealloc(b.p, size), b.cap = size;
    b.n = size;
    return done(st, NULL, &b);
}
API RustBuffer ffi_vibe_android_core_rustbuffer_from_bytes(ForeignBytes fb, RustCallStatus *st) {
    Buf b = {0};
    buf_put(&b, fb.data, fb.len > 0 ? fb.len : 0);
    return done(st, NULL, &b);
}
API void ffi_vibe_android_core_rustbuffer_free(RustBuffer rb, RustCallStatus *st) { free(rb.data); st->code = 0; }
API RustBuffer ffi_vibe_android_core_rustbuffer_reserve(RustBuffer rb, uint64_t additional, RustCallStatus *st) {
    if (rb.capacity < rb.len + additional) rb.data = xrealloc(rb.data, rb.capacity = rb.len + additional);
    st->code = 0;
    return rb;
}

/* ---- free functions: arguments are taken into a[], the result is written to o ---- */
static RustBuffer finish(RustCallStatus *st, Err e, Buf *o, char **args, int n) {
    while (n--) sfree(args[n]); /* wiped: they may hold a phrase or a password */
    return done(st, e, o);
}
static Err put(Buf *o, const char *s) { buf_put(o, s, strlen(s)); return NULL; }
#define ARGS(...) char *a[] = {__VA_ARGS__}; Buf o = {0}
#define END(st, e) finish(st, e, &o, a, sizeof a / sizeof *a)
#define FN(name) API RustBuffer uniffi_vibe_android_core_fn_func_##name
FN(mainnet_genesis)(RustCallStatus *st) { return text(st, MAINNET_GENESIS); }
FN(devnet_genesis)(RustCallStatus *st) { return text(st, DEVNET_GENESIS); }
FN(mainnet_rpc_url)(RustCallStatus *st) { return text(st, "https://api.mainnet-beta.solana.com"); }
FN(devnet_rpc_url)(RustCallStatus *st) { return text(st, "https://api.devnet.solana.com"); }
FN(core_version)(RustCallStatus *st) { return text(st, "1.0.0-beta18"); }
API double uniffi_vibe_android_core_fn_func_phase1_max_sol(RustCallStatus *st) { st->code = 0; return MAX_SOL; }
FN(classify_genesis)(RustBuffer genesis, RustCallStatus *st) { ARGS(take(genesis)); return END(st, put(&o, classify_genesis(a[0]))); }
FN(known_token_name)(RustBuffer mint, RustCallStatus *st) { ARGS(take(mint)); return END(st, put(&o, known_token(a[0], 0))); }
FN(known_token_symbol)(RustBuffer mint, RustCallStatus *st) { ARGS(take(mint)); return END(st, put(&o, known_token(a[0], 1))); }
FN(format_sol_amount)(uint64_t lamports, RustCallStatus *st) {
    char s[32];
    fmt_sol(lamports, s);
    return text(st, s);
}
API uint64_t uniffi_vibe_android_core_fn_func_parse_sol_amount(RustBuffer t, RustCallStatus *st) {
    char *s = take(t);
    uint64_t v = 0;
    Err e = parse_sol(s, &v);
    free(s);
    if (e) { refuse(st, e); return 0; }
    st->code = 0;
    return v;
}
FN(english_words)(RustCallStatus *st) {
    Seq s = {0};
    Buf o = {0};
    for (int i = 0; i < 2048; i++) seq_str(&s, bip39[i]);
    seq_out(&o, &s);
    return done(st, NULL, &o);
}
FN(generate_mnemonic)(int16_t words, RustCallStatus *st) {
    Buf o = {0};
    return done(st, mnemonic_generate((uint16_t)words, &o), &o);
}
API int8_t uniffi_vibe_android_core_fn_func_validate_mnemonic(RustBuffer phrase, RustCallStatus *st) {
    char *p = take(phrase), *n = NULL;
    Err e = mnemonic_norm(p, &n);
    sfree(p), sfree(n);
    st->code = 0;
    return e == NULL;
}
FN(preview_address)(RustBuffer phrase, RustBuffer passphrase, RustBuffer path, RustCallStatus *st) {
    ARGS(take(phrase), take(passphrase), take(path));
    char addr[B58_MAX];
    uint8_t sk[64];
    Err e = derive(a[0], a[1], a[2], sk, addr);
    sodium_memzero(sk, sizeof sk);
    return END(st, e ? e : put(&o, addr));
}
FN(associated_token_address)(RustBuffer owner, RustBuffer mint, RustBuffer program, RustCallStatus *st) {
    ARGS(take(owner), take(mint), take(program));
    char addr[B58_MAX];
    uint8_t ata[32];
    Err e = ata_address(a[0], a[1], a[2], ata);
    if (!e) b58enc(ata, 32, addr);
    return END(st, e ? e : put(&o, addr));
}
FN(create_vault)(RustBuffer phrase, RustBuffer pw, RustCallStatus *st) {
    ARGS(take(phrase), take(pw));
    return END(st, vault_create(&o, a[0], a[1], "", DEFAULT_PATH));
}
FN(create_vault_with)(RustBuffer phrase, RustBuffer pw, RustBuffer passphrase, RustBuffer path, RustCallStatus *st) {
    ARGS(take(phrase), take(pw), take(passphrase), take(path));
    return END(st, vault_create(&o, a[0], a[1], a[2], a[3]));
}
FN(import_wallet)(RustBuffer json, RustBuffer phrase, RustBuffer pw, RustBuffer name, RustCallStatus *st) {
    ARGS(take(json), take(phrase), take(pw), take(name));
    return END(st, vault_import(&o, a[0], a[1], a[2], a[3]));
}
FN(add_next_account)(RustBuffer json, RustBuffer pw, RustBuffer name, RustCallStatus *st) {
    ARGS(take(json), take(pw), take(name));
    return END(st, vault_add_next(&o, a[0], a[1], a[2]));
}
FN(list_accounts)(RustBuffer json, RustCallStatus *st) { ARGS(take(json)); return END(st, vault_list(&o, a[0])); }
FN(set_active_account)(RustBuffer json, RustBuffer id, RustCallStatus *st) {
    ARGS(take(json), take(id));
    return END(st, vault_set_active(&o, a[0], a[1]));
}
FN(rename_wallet)(RustBuffer json, RustBuffer id, RustBuffer name, RustCallStatus *st) {
    ARGS(take(json), take(id), take(name));
    return END(st, vault_rename(&o, a[0], a[1], a[2]));
}
FN(change_password)(RustBuffer json, RustBuffer old_pw, RustBuffer new_pw, RustCallStatus *st) {
    ARGS(take(json), take(old_pw), take(new_pw));
    return END(st, vault_change_password(&o, a[0], a[1], a[2]));
}
FN(export_mnemonic)(RustBuffer json, RustBuffer pw, RustCallStatus *st) {
    ARGS(take(json), take(pw));
    return END(st, vault_export(&o, a[0], a[1]));
}
FN(vault_info)(RustBuffer json, RustCallStatus *st) { ARGS(take(json)); return END(st, vault_info(&o, a[0])); }
FN(preview_transaction)(RustBuffer tx, RustBuffer user, double max, RustBuffer alts, int8_t from_dapp, RustCallStatus *st) {
    ARGS(take(tx), take(user));
    Alt *alt;
    int n = alts_take(alts, &alt);
    preview_transaction(a[0], a[1], max, alt, n, from_dapp, &o);
    alts_free(alt, n);
    return END(st, NULL);
}
FN(preview_sign_message)(RustBuffer msg, RustCallStatus *st) {
    ARGS(take(msg));
    preview_sign_message(a[0], &o);
    return END(st, NULL);
}
FN(lookup_tables)(RustBuffer tx, RustCallStatus *st) { ARGS(take(tx)); return END(st, lookup_tables(a[0], &o)); }

/* ---- Session: one reference per pointer handed out; every method consumes the one it gets ---- */
#define METHOD(name) uniffi_vibe_android_core_fn_method_session_##name
API void *uniffi_vibe_android_core_fn_constructor_session_unlock(RustBuffer json, RustBuffer pw, RustBuffer account, RustCallStatus *st) {
    char *j = take(json), *w = take(pw), *a = take(account), addr[B58_MAX];
    uint8_t sk[64];
    double max = MAX_SOL;
    Err e = vault_unlock(j, w, a, sk, addr, &max);
    free(j), sfree(w), free(a);
    Session *s = e ? NULL : session_new(sk, addr, max);
    sodium_memzero(sk, sizeof sk);
    if (e) refuse(st, e);
    else st->code = 0;
    return s;
}
API void *uniffi_vibe_android_core_fn_clone_session(void *s, RustCallStatus *st) { session_retain(s); st->code = 0; return s; }
API void uniffi_vibe_android_core_fn_free_session(void *s, RustCallStatus *st) { session_release(s); st->code = 0; }
API RustBuffer METHOD(address)(Session *s, RustCallStatus *st) {
    RustBuffer r = text(st, session_address(s));
    session_release(s);
    return r;
}
API int8_t METHOD(is_locked)(Session *s, RustCallStatus *st) {
    int8_t r = session_is_locked(s);
    session_release(s);
    st->code = 0;
    return r;
}
API void METHOD(lock)(Session *s, RustCallStatus *st) { session_lock(s); session_release(s); st->code = 0; }
API double METHOD(max_sol_per_tx)(Session *s, RustCallStatus *st) {
    double r = session_max(s);
    session_release(s);
    st->code = 0;
    return r;
}
API RustBuffer METHOD(build_sol_transfer)(Session *s, RustBuffer to, uint64_t lamports, RustBuffer bh, RustCallStatus *st) {
    ARGS(take(to), take(bh));
    Err e = build_sol_transfer(s, a[0], lamports, a[1], &o);
    session_release(s);
    return END(st, e);
}
API RustBuffer METHOD(build_token_transfer)(Session *s, RustBuffer src, RustBuffer mint, RustBuffer owner, RustBuffer prog,
                                            int16_t decimals, uint64_t amount, RustBuffer bh, int8_t create_ata, RustCallStatus *st) {
    ARGS(take(src), take(mint), take(owner), take(prog), take(bh));
    Err e = build_token_transfer(s, a[0], a[1], a[2], a[3], (uint16_t)decimals, amount, a[4], create_ata, &o);
    session_release(s);
    return END(st, e);
}
API RustBuffer METHOD(sign_message)(Session *s, RustBuffer msg, RustBuffer genesis, RustBuffer cluster, RustCallStatus *st) {
    ARGS(take(msg), take(genesis), take(cluster));
    Err e = sign_message(s, a[0], a[1], a[2], &o);
    session_release(s);
    return END(st, e);
}
API RustBuffer METHOD(sign_transaction)(Session *s, RustBuffer tx, RustBuffer alts, RustBuffer genesis, RustBuffer cluster,
                                        int8_t from_dapp, RustCallStatus *st) {
    ARGS(take(tx), take(genesis), take(cluster));
    Alt *alt;
    int n = alts_take(alts, &alt);
    Err e = sign_transaction(s, a[0], alt, n, a[1], a[2], from_dapp, &o);
    alts_free(alt, n), session_release(s);
    return END(st, e);
}

/* ---- checksums: fixed hashes of the original interface metadata, compared by the bindings ---- */
#define CK(name, v) API uint16_t uniffi_vibe_android_core_checksum_##name(void) { return v; }
CK(func_add_next_account, 40820) CK(func_associated_token_address, 40800) CK(func_change_password, 51117)
CK(func_classify_genesis, 39558) CK(func_core_version, 15233) CK(func_create_vault, 62324)
CK(func_create_vault_with, 58445) CK(func_devnet_genesis, 4608) CK(func_devnet_rpc_url, 20806)
CK(func_english_words, 45818) CK(func_export_mnemonic, 23095) CK(func_format_sol_amount, 31137)
CK(func_generate_mnemonic, 53185) CK(func_import_wallet, 3919) CK(func_known_token_name, 50861)
CK(func_known_token_symbol, 33207) CK(func_list_accounts, 7333) CK(func_lookup_tables, 14700)
CK(func_mainnet_genesis, 54659) CK(func_mainnet_rpc_url, 32595) CK(func_parse_sol_amount, 8454)
CK(func_phase1_max_sol, 55110) CK(func_preview_address, 28147) CK(func_preview_sign_message, 30989)
CK(func_preview_transaction, 24239) CK(func_rename_wallet, 55370) CK(func_set_active_account, 32670)
CK(func_validate_mnemonic, 57350) CK(func_vault_info, 60462) CK(method_session_address, 33716)
CK(method_session_build_sol_transfer, 1554) CK(method_session_build_token_transfer, 10456)
CK(method_session_is_locked, 6789) CK(method_session_lock, 6475) CK(method_session_max_sol_per_tx, 34585)
CK(method_session_sign_message, 42648) CK(method_session_sign_transaction, 19313)
CK(constructor_session_unlock, 44773)

/* ---- async futures: this library has no async functions, so no future handle ever exists.
 * The symbols are the documented stubs: poll/cancel/free do nothing, complete reports an
 * unexpected error. ---- */
static void no_future(RustCallStatus *st) {
    Buf b = {0};
    buf_put(&b, "no async functions in this library", 34);
    st->code = 2;
    st->error_buf = give(&b);
}
#define FUT(T, R, Z)                                                                                        \
    API void ffi_vibe_android_core_rust_future_poll_##T(uint64_t h, ContinuationCallback cb, uint64_t d) {} \
    API void ffi_vibe_android_core_rust_future_cancel_##T(uint64_t h) {}                                    \
    API void ffi_vibe_android_core_rust_future_free_##T(uint64_t h) {}                                      \
    API R ffi_vibe_android_core_rust_future_complete_##T(uint64_t h, RustCallStatus *st) { no_future(st); return Z; }
FUT(u8, int8_t, 0) FUT(i8, int8_t, 0) FUT(u16, int16_t, 0) FUT(i16, int16_t, 0) FUT(u32, int32_t, 0)
FUT(i32, int32_t, 0) FUT(u64, int64_t, 0) FUT(i64, int64_t, 0) FUT(f32, float, 0) FUT(f64, double, 0)
FUT(pointer, void *, NULL) FUT(rust_buffer, RustBuffer, (RustBuffer){0}) FUT(void, void, )
