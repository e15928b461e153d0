#!/usr/bin/osascript
-- Opens an Xcode project in Xcode (macOS only), and then one of its files when a third argument is given.
-- Arguments: <path of NAME.xcodeproj> <NAME> [<file path relative to the folder holding NAME.xcodeproj>]
on run argv
	set projectPath to item 1 of argv
	set projectName to item 2 of argv
	set projectFile to POSIX file projectPath
	tell application "Xcode"
		activate
		open projectFile
		repeat 50 times
			if exists workspace document (projectName & ".xcodeproj") then exit repeat
			delay 0.2
		end repeat
	end tell
	if (count of argv) > 2 then
		set projectFolder to do shell script "dirname " & quoted form of projectPath
		set targetFile to POSIX file (projectFolder & "/" & (item 3 of argv))
		tell application "Xcode" to open targetFile
	end if
end run
