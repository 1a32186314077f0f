//! librust_lib: a tiny std-only WebDAV server started from Kotlin via hand-written JNI.
//! Kotlin: `class expo.modules.webdavserver.ExpoWebdavServerModule { external fun webdav(dir: String): String }`
//! (an instance method, so the native fn receives (JNIEnv*, jobject this, jstring dir)).
use std::ffi::{c_char, c_void, CStr, CString, OsStr};
use std::fs;
use std::io::{self, BufRead, BufReader, Read, Write};
use std::net::{TcpListener, TcpStream};
use std::os::unix::ffi::OsStrExt;
use std::path::{Path, PathBuf};
use std::sync::Mutex;
use std::time::{Duration, UNIX_EPOCH};

// ---- minimal JNI: JNIEnv* points to a pointer to the JNINativeInterface_ table of void* ----
type Env = *mut *const *const c_void;
type JObj = *mut c_void;
const FIND_CLASS: usize = 6;
const THROW_NEW: usize = 14;
const NEW_STRING_UTF: usize = 167;
const GET_STRING_UTF_CHARS: usize = 169;
const RELEASE_STRING_UTF_CHARS: usize = 170;

unsafe fn jfn<F: Copy>(env: Env, idx: usize) -> F {
    let p: *const c_void = *(*env).add(idx);
    std::mem::transmute_copy(&p)
}

/// `ExpoWebdavServerModule.webdav(dir)`: serves `dir` and returns "http://127.0.0.1:PORT/".
/// Throws java.io.IOException if the directory cannot be created or the socket cannot be bound.
#[no_mangle]
pub unsafe extern "system" fn Java_expo_modules_webdavserver_ExpoWebdavServerModule_webdav(
    env: Env, _this: JObj, dir: JObj,
) -> JObj {
    let res = if dir.is_null() {
        Err("dir is null".to_string())
    } else {
        let get: extern "system" fn(Env, JObj, *mut u8) -> *const c_char = jfn(env, GET_STRING_UTF_CHARS);
        let rel: extern "system" fn(Env, JObj, *const c_char) = jfn(env, RELEASE_STRING_UTF_CHARS);
        let p = get(env, dir, std::ptr::null_mut());
        if p.is_null() {
            return std::ptr::null_mut(); // OutOfMemoryError already pending
        }
        let s = CStr::from_ptr(p).to_bytes().to_vec();
        rel(env, dir, p);
        start(&s).map_err(|e| format!("webdav: {}", e))
    };
    match res {
        Ok(url) => {
            let new: extern "system" fn(Env, *const c_char) -> JObj = jfn(env, NEW_STRING_UTF);
            new(env, CString::new(url).unwrap_or_default().as_ptr())
        }
        Err(msg) => {
            let find: extern "system" fn(Env, *const c_char) -> JObj = jfn(env, FIND_CLASS);
            let throw: extern "system" fn(Env, JObj, *const c_char) -> i32 = jfn(env, THROW_NEW);
            let cls = find(env, b"java/io/IOException\0".as_ptr() as *const c_char);
            if !cls.is_null() {
                throw(env, cls, CString::new(msg.replace('\0', "")).unwrap_or_default().as_ptr());
            }
            std::ptr::null_mut()
        }
    }
}

// ---- server ----
static SERVERS: Mutex<Vec<(PathBuf, String)>> = Mutex::new(Vec::new());
const ALLOW: &str = "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, MKCOL, MOVE";

/// Starts (once per directory) a server on 127.0.0.1:<free port>. Accepts a plain path or a file:// URI.
fn start(dir: &[u8]) -> io::Result<String> {
    let dir = match dir.strip_prefix(b"file://") { Some(d) => pdec(d), None => dir.to_vec() };
    let root = PathBuf::from(OsStr::from_bytes(&dir));
    fs::create_dir_all(&root)?;
    let root = fs::canonicalize(&root)?;
    let mut servers = SERVERS.lock().unwrap_or_else(|e| e.into_inner());
    if let Some((_, url)) = servers.iter().find(|(r, _)| *r == root) {
        return Ok(url.clone());
    }
    let listener = TcpListener::bind("127.0.0.1:0")?;
    let url = format!("http://{}/", listener.local_addr()?);
    let r = root.clone();
    std::thread::Builder::new().name("webdav-accept".into()).spawn(move || {
        for s in listener.incoming().flatten() {
            let r = r.clone();
            let _ = std::thread::Builder::new().spawn(move || { let _ = handle(s, &r); });
        }
    })?;
    servers.push((root, url.clone()));
    Ok(url)
}

fn handle(s: TcpStream, root: &Path) -> io::Result<()> {
    s.set_read_timeout(Some(Duration::from_secs(60)))?;
    let mut w = s.try_clone()?;
    let mut r = BufReader::new(s);
    let mut line = String::new();
    r.read_line(&mut line)?;
    let mut it = line.split_whitespace();
    let (m, target) = (it.next().unwrap_or("").to_string(), it.next().unwrap_or("/").to_string());
    let mut h: Vec<(String, String)> = Vec::new();
    loop {
        let mut l = String::new();
        if r.read_line(&mut l)? == 0 || l.trim_end().is_empty() { break; }
        if let Some((k, v)) = l.split_once(':') { h.push((k.trim().to_ascii_lowercase(), v.trim().to_string())); }
    }
    let hdr = |k: &str| h.iter().find(|(n, _)| n == k).map(|(_, v)| v.as_str());
    let len: u64 = hdr("content-length").and_then(|v| v.parse().ok()).unwrap_or(0);
    let chunked = hdr("transfer-encoding").map_or(false, |v| v.to_ascii_lowercase().contains("chunked"));
    if hdr("expect").map_or(false, |v| v.eq_ignore_ascii_case("100-continue")) {
        w.write_all(b"HTTP/1.1 100 Continue\r\n\r\n")?;
    }
    let put = m == "PUT";
    if !put { body(&mut r, len, chunked, &mut io::sink())?; }
    let (path, segs) = match resolve(root, &target) {
        Ok(v) => v,
        Err(c) => {
            if put { body(&mut r, len, chunked, &mut io::sink())?; }
            return send(&mut w, c, &[], b"");
        }
    };
    let meta = fs::metadata(&path).ok();
    let parent_ok = || path.parent().map_or(false, |p| p.is_dir());
    let code = match m.as_str() {
        "OPTIONS" => return send(&mut w, 200, &[("DAV", "1, 2".into()), ("Allow", ALLOW.into()), ("MS-Author-Via", "DAV".into())], b""),
        "GET" | "HEAD" => match meta {
            None => 404,
            Some(md) if md.is_dir() => 405,
            Some(md) => match fs::File::open(&path) {
                Err(e) => ecode(&e),
                Ok(mut f) => {
                    let name = segs.last().map(|s| String::from_utf8_lossy(s).into_owned()).unwrap_or_default();
                    let hs = [("Content-Type", mime(&name).to_string()), ("Last-Modified", mtime(&md)), ("ETag", etag(&md))];
                    head(&mut w, 200, &hs, md.len())?;
                    if m == "GET" { io::copy(&mut (&mut f).take(md.len()), &mut w)?; }
                    return Ok(());
                }
            },
        },
        "PUT" => {
            let c = if segs.is_empty() || meta.as_ref().map_or(false, |m| m.is_dir()) { 405 }
                else if !parent_ok() { 409 }
                else {
                    // The body replaces the file only once all of it has arrived.
                    let mut tmp = path.clone().into_os_string();
                    tmp.push(".part");
                    let tmp = PathBuf::from(tmp);
                    match fs::File::create(&tmp) {
                        Err(e) => ecode(&e),
                        Ok(mut f) => {
                            if let Err(e) = body(&mut r, len, chunked, &mut f) {
                                let _ = fs::remove_file(&tmp);
                                return Err(e);
                            }
                            drop(f);
                            let c = st(fs::rename(&tmp, &path), if meta.is_some() { 204 } else { 201 });
                            let _ = fs::remove_file(&tmp);
                            return send(&mut w, c, &[], b"");
                        }
                    }
                };
            body(&mut r, len, chunked, &mut io::sink())?;
            c
        }
        "DELETE" => match meta {
            None => 404,
            Some(_) if segs.is_empty() => 403,
            Some(md) => st(if md.is_dir() { fs::remove_dir_all(&path) } else { fs::remove_file(&path) }, 204),
        },
        "MKCOL" => {
            if meta.is_some() { 405 } else if !parent_ok() { 409 } else if len > 0 || chunked { 415 }
            else { st(fs::create_dir(&path), 201) }
        }
        "MOVE" => match hdr("destination").map(|d| resolve(root, d)) {
            None => 400,
            Some(Err(c)) => c,
            Some(Ok((dpath, dsegs))) => {
                let overwrite = hdr("overwrite").map_or(true, |v| !v.eq_ignore_ascii_case("F"));
                let dexists = fs::symlink_metadata(&dpath).is_ok();
                if meta.is_none() { 404 }
                else if segs.is_empty() || dsegs.is_empty() || dpath.starts_with(&path) || path.starts_with(&dpath) { 403 }
                else if dexists && !overwrite { 412 }
                else if !dpath.parent().map_or(false, |p| p.is_dir()) { 409 }
                else {
                    let rm = if !dexists { Ok(()) } else if dpath.is_dir() { fs::remove_dir_all(&dpath) } else { fs::remove_file(&dpath) };
                    let res = rm.and_then(|_| fs::rename(&path, &dpath));
                    st(res, if dexists { 204 } else { 201 })
                }
            }
        },
        "PROPFIND" => match meta {
            None => 404,
            Some(md) => {
                let mut x = String::from("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
                entry(&mut x, &segs, &md);
                if md.is_dir() && hdr("depth").unwrap_or("infinity") != "0" {
                    for e in fs::read_dir(&path).into_iter().flatten().flatten() {
                        if let Ok(cm) = fs::metadata(e.path()) {
                            let mut s2 = segs.clone();
                            s2.push(e.file_name().as_bytes().to_vec());
                            entry(&mut x, &s2, &cm);
                        }
                    }
                }
                x += "</D:multistatus>\n";
                return send(&mut w, 207, &[("Content-Type", "application/xml; charset=utf-8".into())], x.as_bytes());
            }
        },
        _ => return send(&mut w, 405, &[("Allow", ALLOW.into())], b""),
    };
    send(&mut w, code, &[], b"")
}

/// Reads the request body (Content-Length or chunked) into `out`.
fn body(r: &mut BufReader<TcpStream>, len: u64, chunked: bool, out: &mut dyn Write) -> io::Result<()> {
    let eof = || io::Error::new(io::ErrorKind::UnexpectedEof, "short body");
    if !chunked {
        return if io::copy(&mut r.take(len), out)? < len { Err(eof()) } else { Ok(()) };
    }
    loop {
        let mut l = String::new();
        r.read_line(&mut l)?;
        let n = u64::from_str_radix(l.trim().split(';').next().unwrap_or("").trim(), 16)
            .map_err(|_| io::Error::new(io::ErrorKind::InvalidData, "bad chunk"))?;
        if n == 0 {
            loop { let mut t = String::new(); if r.read_line(&mut t)? <= 2 { return Ok(()); } }
        }
        if io::copy(&mut r.take(n), out)? < n { return Err(eof()); }
        r.read_line(&mut l)?;
    }
}

/// Maps a request target / Destination (path or absolute URL) to a path under root, plus decoded segments.
fn resolve(root: &Path, target: &str) -> Result<(PathBuf, Vec<Vec<u8>>), u16> {
    let mut t = target;
    if let Some(i) = t.find("://") {
        let rest = &t[i + 3..];
        t = rest.find('/').map_or("/", |j| &rest[j..]);
    }
    let t = t.split(|c| c == '?' || c == '#').next().unwrap_or("");
    let mut segs = Vec::new();
    let mut p = root.to_path_buf();
    for s in pdec(t.as_bytes()).split(|&b| b == b'/') {
        match s {
            b"" | b"." => {}
            b".." => return Err(403),
            s if s.contains(&0) || s.contains(&b'\\') => return Err(400),
            s => { p.push(OsStr::from_bytes(s)); segs.push(s.to_vec()); }
        }
    }
    Ok((p, segs))
}

fn entry(x: &mut String, segs: &[Vec<u8>], md: &fs::Metadata) {
    let dir = md.is_dir();
    let mut href: String = segs.iter().map(|s| format!("/{}", penc(s))).collect();
    if dir { href.push('/'); }
    let name = segs.last().map(|s| String::from_utf8_lossy(s).into_owned()).unwrap_or_default();
    let kind = if dir { "<D:resourcetype><D:collection/></D:resourcetype>".to_string() } else {
        format!("<D:resourcetype/><D:getcontentlength>{}</D:getcontentlength><D:getcontenttype>{}</D:getcontenttype><D:getetag>{}</D:getetag>", md.len(), mime(&name), xesc(&etag(md)))
    };
    *x += &format!("<D:response><D:href>{}</D:href><D:propstat><D:prop><D:displayname>{}</D:displayname>{}<D:getlastmodified>{}</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n", href, xesc(&name), kind, mtime(md));
}

fn head(w: &mut impl Write, code: u16, hs: &[(&str, String)], len: u64) -> io::Result<()> {
    let reason = match code {
        200 => "OK", 201 => "Created", 204 => "No Content", 207 => "Multi-Status", 400 => "Bad Request",
        403 => "Forbidden", 404 => "Not Found", 405 => "Method Not Allowed", 409 => "Conflict",
        412 => "Precondition Failed", 415 => "Unsupported Media Type", _ => "Internal Server Error",
    };
    let mut s = format!("HTTP/1.1 {} {}\r\n", code, reason);
    for (k, v) in hs { s += &format!("{}: {}\r\n", k, v); }
    if code != 204 { s += &format!("Content-Length: {}\r\n", len); }
    s += "Connection: close\r\n\r\n";
    w.write_all(s.as_bytes())
}

fn send(w: &mut TcpStream, code: u16, hs: &[(&str, String)], b: &[u8]) -> io::Result<()> {
    head(w, code, hs, b.len() as u64)?;
    w.write_all(b)?;
    w.flush()
}

fn ecode(e: &io::Error) -> u16 {
    match e.kind() {
        io::ErrorKind::NotFound => 404, io::ErrorKind::PermissionDenied => 403,
        io::ErrorKind::AlreadyExists => 405, _ => 500,
    }
}
fn st(r: io::Result<()>, ok: u16) -> u16 { r.map_or_else(|e| ecode(&e), |_| ok) }

fn pdec(s: &[u8]) -> Vec<u8> {
    let mut o = Vec::with_capacity(s.len());
    let mut i = 0;
    while i < s.len() {
        let hex = s.get(i + 1..i + 3).and_then(|h| std::str::from_utf8(h).ok()).and_then(|h| u8::from_str_radix(h, 16).ok());
        match (s[i], hex) { (b'%', Some(b)) => { o.push(b); i += 3; } (c, _) => { o.push(c); i += 1; } }
    }
    o
}

fn penc(s: &[u8]) -> String {
    s.iter().map(|&b| if b.is_ascii_alphanumeric() || b"-._~".contains(&b) { (b as char).to_string() } else { format!("%{:02X}", b) }).collect()
}

fn xesc(s: &str) -> String {
    s.replace('&', "&amp;").replace('<', "&lt;").replace('>', "&gt;").replace('"', "&quot;").replace('\'', "&apos;")
}

fn secs(md: &fs::Metadata) -> u64 {
    md.modified().ok().and_then(|t| t.duration_since(UNIX_EPOCH).ok()).map_or(0, |d| d.as_secs())
}
fn etag(md: &fs::Metadata) -> String { format!("\"{:x}-{:x}\"", md.len(), secs(md)) }

/// RFC 1123 date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT" (civil-from-days, H. Hinnant).
fn mtime(md: &fs::Metadata) -> String {
    let s = secs(md) as i64;
    let (days, rem) = (s / 86400, s % 86400);
    let z = days + 719468;
    let (era, doe) = (z / 146097, z % 146097);
    let yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let d = doy - (153 * mp + 2) / 5 + 1;
    let mo = if mp < 10 { mp + 3 } else { mp - 9 };
    let y = yoe + era * 400 + if mo <= 2 { 1 } else { 0 };
    const WD: [&str; 7] = ["Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"];
    const MO: [&str; 12] = ["Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"];
    format!("{}, {:02} {} {} {:02}:{:02}:{:02} GMT", WD[(days % 7) as usize], d, MO[(mo - 1) as usize], y, rem / 3600, rem % 3600 / 60, rem % 60)
}

fn mime(name: &str) -> &'static str {
    let ext = name.rsplit_once('.').map(|(_, e)| e.to_ascii_lowercase()).unwrap_or_default();
    match ext.as_str() {
        "html" | "htm" => "text/html", "txt" => "text/plain", "css" => "text/css", "js" => "text/javascript",
        "json" => "application/json", "xml" => "application/xml", "pdf" => "application/pdf", "zip" => "application/zip",
        "png" => "image/png", "jpg" | "jpeg" => "image/jpeg", "gif" => "image/gif", "webp" => "image/webp", "svg" => "image/svg+xml",
        "mp3" => "audio/mpeg", "wav" => "audio/wav", "mp4" => "video/mp4",
        _ => "application/octet-stream",
    }
}
