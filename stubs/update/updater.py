#!/usr/bin/env python3
"""System update stand-in, part 2 of 2: the external updater for this machine.

Not the product's installer. It waits for the install request file that the program writes, checks
the package's SHA-256 again, unpacks the package into INSTALL_FOLDER/<version>, points
INSTALL_FOLDER/current at it, writes the new version into the request's current-version file and
reports each step in the request's status file (state INSTALLING, then INSTALLED or FAILED, with
events). Restarting the program is left to its service manager.

Usage: updater.py REQUEST_FILE INSTALL_FOLDER
"""
import datetime
import hashlib
import json
import os
import sys
import tarfile
import time


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%fZ')


def report(status_file, state, level, stage, message):
    try:
        with open(status_file, encoding='utf-8') as handle:
            status = json.load(handle)
    except (OSError, ValueError):
        status = {}
    status['state'] = state
    status['updatedAt'] = now()
    status.setdefault('events', []).append(
        {'occurredAt': now(), 'level': level, 'stage': stage, 'message': message})
    temp = status_file + '.updater'
    with open(temp, 'w', encoding='utf-8') as handle:
        json.dump(status, handle, ensure_ascii=False, indent=2)
    os.replace(temp, status_file)


def install(request, install_folder):
    status_file = request['statusFile']
    report(status_file, 'INSTALLING', 'INFO', 'INSTALL', 'updater started ' + request['version'])
    with open(request['packageFile'], 'rb') as handle:
        if hashlib.sha256(handle.read()).hexdigest() != request['sha256']:
            report(status_file, 'FAILED', 'ERROR', 'VERIFY', 'package checksum mismatch')
            return
    target = os.path.join(install_folder, request['version'])
    os.makedirs(target, exist_ok=True)
    with tarfile.open(request['packageFile']) as archive:
        # The data filter keeps members inside the target, where this Python has it.
        archive.extractall(target, **({'filter': 'data'} if hasattr(tarfile, 'data_filter') else {}))
    report(status_file, 'INSTALLING', 'INFO', 'INSTALL', 'package unpacked into ' + target)
    link = os.path.join(install_folder, 'current')
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(target, link)
    with open(request['currentVersionFile'], 'w', encoding='utf-8') as handle:
        handle.write(request['version'] + '\n')
    report(status_file, 'INSTALLED', 'INFO', 'INSTALL', 'version ' + request['version'] + ' installed')


def main():
    request_file, install_folder = sys.argv[1], sys.argv[2]
    while True:
        if os.path.exists(request_file):
            with open(request_file, encoding='utf-8') as handle:
                request = json.load(handle)
            os.remove(request_file)
            try:
                install(request, install_folder)
            except (OSError, KeyError, tarfile.TarError) as error:
                report(request.get('statusFile', request_file + '.status'), 'FAILED', 'ERROR', 'INSTALL', str(error))
        time.sleep(0.5)


if __name__ == '__main__':
    main()
