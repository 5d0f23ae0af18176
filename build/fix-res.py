"""Copies a res folder, rewriting what Debian's aapt1 can't read."""
import os, re, shutil, sys

src, dest = sys.argv[1], sys.argv[2]
shutil.rmtree(dest, ignore_errors=True)
for root, _, files in os.walk(src):
    folder = os.path.relpath(root, src)
    for name in files:
        out = os.path.join(dest, folder, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        path = os.path.join(root, name)
        if not name.endswith('.xml'):
            shutil.copy(path, out)
            continue
        text = open(path, encoding='utf-8').read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
        if folder.startswith(('layout', 'menu', 'xml')):
            text = text.replace('"@id/', '"@+id/')
        open(out, 'w', encoding='utf-8').write(text)
